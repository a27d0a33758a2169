/*
 * Chains reducers left to right, each receiving the previous reducer's state.
 */
package com.fenlenor.redux

fun <S : Any> combineReducers(vararg reducers: (S, Any) -> S): (S, Any) -> S {
    return { state, action ->
        reducers.fold(state) { s, reducer ->
            reducer(s, action)
        }
    }
}
