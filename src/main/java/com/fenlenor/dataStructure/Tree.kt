/*
 * Keeps an ordered tree of arbitrary content under a fixed, contentless rootNode. Each TreeNode
 * links to its parent, its first and last child, and its left and right siblings, so every child
 * list is a doubly linked list. Nodes come from a shared pool through obtain and go back through
 * release, whose reset step unlinks a node from its neighbours. Insertions and moves keep the
 * parent's first and last child pointers in step with the sibling links. Traversals run with an
 * explicit queue or stack and stop as soon as the action returns false.
 */
package com.fenlenor.dataStructure

import com.fenlenor.util.Pools
import java.util.LinkedList

class Tree {
    val rootNode = TreeNode()
    fun addFirstChildNode(content: Any) = rootNode.addFirstChildNode(content)
    fun addLastChildNode(content: Any) = rootNode.addLastChildNode(content)
    fun dfs(action: TreeNode.() -> Boolean) {
        // rootNode only anchors the top level, so it answers true without calling the action,
        // which keeps the walk going into its children.
        rootNode.dfs { if (this !== rootNode) action() else true }
    }

    fun bfs(action: TreeNode.() -> Boolean) {
        rootNode.bfs { if (this !== rootNode) action() else true }
    }

    /**
     * Unlike dfs and bfs here, the predicate is also applied to rootNode.
     */
    fun filter(predicate: TreeNode.() -> Boolean) = rootNode.filter(predicate)
    /**
     * Depth counts the node itself up to rootNode, so rootNode is 1 and its direct children are 2;
     * asking for depth 2 returns the top-level nodes in left-to-right order.
     */
    fun getTreeNode(depth: Int): List<TreeNode> {
        val nodes = arrayListOf<TreeNode>()
        bfs {
            return@bfs when {
                this.depth() == depth -> {
                    nodes.add(this)
                    true
                }
                // Breadth-first order never visits a shallower node after a deeper one, so the
                // first node past the target depth ends the walk.
                this.depth() > depth -> {
                    false
                }
                else -> {
                    true
                }
            }
        }
        return nodes
    }


    class TreeNode {

        var parentNode: TreeNode? = null
        var firstChildNode: TreeNode? = null
        var lastChildNode: TreeNode? = null
        var leftSiblingNode: TreeNode? = null
        var rightSiblingNode: TreeNode? = null
        var content: Any = Unit


        /**
         * Only firstChildNode is checked, since the add methods set it and lastChildNode together
         * when a child list starts empty.
         */
        val isLeaf
            get() = firstChildNode == null


        /**
         * Inside init, this is the new node and this@TreeNode is the node the add method was
         * called on; the new node is returned, so each add method yields the node it inserted.
         */
        private fun obtainNode(content: Any, init: TreeNode.() -> Unit) = obtain()
            .apply { this.content = content;this.init() }

        /**
         * Puts the new node in front of the current first child; when the list was empty it also
         * becomes the last child.
         */
        fun addFirstChildNode(content: Any) = obtainNode(content) {
            parentNode = this@TreeNode
            rightSiblingNode = this@TreeNode.firstChildNode
            this@TreeNode.firstChildNode?.let { it.leftSiblingNode = this }
            this@TreeNode.firstChildNode = this
            if (this@TreeNode.lastChildNode == null)
                this@TreeNode.lastChildNode = this
        }

        fun addLastChildNode(content: Any) = obtainNode(content) {
            parentNode = this@TreeNode
            if (this@TreeNode.firstChildNode == null)
                this@TreeNode.firstChildNode = this
            leftSiblingNode = this@TreeNode.lastChildNode
            this@TreeNode.lastChildNode?.let { it.rightSiblingNode = this }
            this@TreeNode.lastChildNode = this
        }

        /**
         * Puts the new node just before this one among the same parent's children and takes over
         * firstChildNode when this one was first; on a parentless node only sibling links are set.
         */
        fun addLeftSiblingNode(content: Any) = obtainNode(content) {
            parentNode = this@TreeNode.parentNode
            rightSiblingNode = this@TreeNode
            leftSiblingNode = this@TreeNode.leftSiblingNode
            leftSiblingNode?.let { it.rightSiblingNode = this }
            this@TreeNode.leftSiblingNode = this
            parentNode?.apply { if (firstChildNode === this@TreeNode) firstChildNode = this@obtainNode }
        }

        /**
         * Mirror of addLeftSiblingNode on the right side, taking over lastChildNode when this one
         * was last.
         */
        fun addRightSiblingNode(content: Any) = obtainNode(content) {
            parentNode = this@TreeNode.parentNode
            leftSiblingNode = this@TreeNode
            rightSiblingNode = this@TreeNode.rightSiblingNode
            rightSiblingNode?.let { it.leftSiblingNode = this }
            this@TreeNode.rightSiblingNode = this
            parentNode?.apply { if (lastChildNode === this@TreeNode) lastChildNode = this@obtainNode }
        }

        /**
         * Does nothing without a parent or when already first; the return leaves moveToFirst
         * itself because run is inline.
         */
        fun moveToFirst() {
            parentNode?.run {
                if (firstChildNode === this@TreeNode) return
                this@TreeNode.leftSiblingNode?.let { it.rightSiblingNode = this@TreeNode.rightSiblingNode }
                this@TreeNode.rightSiblingNode?.let { it.leftSiblingNode = this@TreeNode.leftSiblingNode }

                firstChildNode?.let { it.leftSiblingNode = this@TreeNode }
                val node = firstChildNode
                firstChildNode = this@TreeNode
                // Must run before leftSiblingNode is cleared below, because the old left sibling
                // becomes the new last child.
                if (lastChildNode === this@TreeNode) this@TreeNode.parentNode?.lastChildNode = this@TreeNode.leftSiblingNode
                this@TreeNode.leftSiblingNode = null
                this@TreeNode.rightSiblingNode = node
            }
        }

        fun moveToLast() {
            parentNode?.run {
                if (lastChildNode === this@TreeNode) return
                this@TreeNode.leftSiblingNode?.let { it.rightSiblingNode = this@TreeNode.rightSiblingNode }
                this@TreeNode.rightSiblingNode?.let { it.leftSiblingNode = this@TreeNode.leftSiblingNode }

                // Runs before rightSiblingNode is cleared below, because the old right sibling
                // becomes the new first child.
                if (firstChildNode === this@TreeNode) this@TreeNode.parentNode?.firstChildNode =
                    this@TreeNode.rightSiblingNode
                lastChildNode?.let { it.rightSiblingNode = this@TreeNode }
                val node = lastChildNode
                lastChildNode = this@TreeNode
                this@TreeNode.leftSiblingNode = node
                this@TreeNode.rightSiblingNode = null
            }
        }

        fun getRootNode(): TreeNode {
            var topNode = this
            while (topNode.parentNode != null) {
                topNode = topNode.parentNode!!
            }
            return topNode
        }

        /**
         * Every node of this subtree, this one included, goes back to the pool in preorder.
         */
        fun remove() {
            dfs {
                release(this)
                true
            }
        }


        /**
         * Children are queued before the action runs, so an action that releases the node still
         * has its children visited.
         */
        fun bfs(action: TreeNode.() -> Boolean) {
            val queue = LinkedList<TreeNode>()
            queue.addLast(this)
            while (queue.isNotEmpty()) {
                val node = queue.removeFirst()
                var childNode = node.firstChildNode
                while (childNode != null) {
                    queue.addLast(childNode)
                    childNode = childNode.rightSiblingNode
                }
                if (!node.action()) break
            }
        }

        /**
         * Children are pushed last to first so the first child is popped next, giving
         * left-to-right preorder; a false from the action ends the whole walk, not just that
         * branch.
         */
        fun dfs(action: TreeNode.() -> Boolean) {
            val stack = LinkedList<TreeNode>()
            stack.addLast(this)
            while (stack.isNotEmpty()) {
                val node = stack.removeLast()
                var childNode = node.lastChildNode
                while (childNode != null) {
                    stack.addLast(childNode)
                    childNode = childNode.leftSiblingNode
                }
                if (!node.action()) break
            }
        }

        fun depth(): Int {
            var depth = 0
            var current: TreeNode? = this
            while (current != null) {
                depth += 1
                current = current.parentNode
            }
            return depth
        }

        fun filter(predicate: TreeNode.() -> Boolean): List<TreeNode> {
            val nodes = arrayListOf<TreeNode>()
            dfs {
                if (predicate()) nodes.add(this)
                true
            }
            return nodes
        }

        companion object {
            private val mPools = Pools.SynchronizedPool<TreeNode>(
                20,
                { TreeNode() },
                // unlinks a released node from its siblings and parent and clears its fields
                { node -> node.run reset@{
                    // Sibling links and the parent's first and last child pointers are patched
                    // before the node's own fields are cleared, so its former siblings stay linked
                    // to each other.
                    leftSiblingNode?.let { it.rightSiblingNode = rightSiblingNode }
                    rightSiblingNode?.let { it.leftSiblingNode = leftSiblingNode }
                    parentNode?.apply { if (firstChildNode === this@reset) firstChildNode = this@reset.rightSiblingNode }
                    parentNode?.apply { if (lastChildNode === this@reset) lastChildNode = this@reset.leftSiblingNode }
                    parentNode = null
                    firstChildNode = null
                    lastChildNode = null
                    leftSiblingNode = null
                    rightSiblingNode = null
                    content = Unit
                } }
            )

            fun obtain() = mPools.acquire()
            fun release(node: TreeNode) {
                mPools.release(node)
            }
        }

    }


}
