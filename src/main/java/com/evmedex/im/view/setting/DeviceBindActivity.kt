/*
 * Lists the devices linked to the phone number passed in the launching intent, shows the one
 * flagged as bound in a header, and lets the user unbind it. On create, the list is fetched from
 * AppRepository inside lifecycleScope and handed to a private RecyclerView adapter, and the bound
 * item is cached in chooseItem. The unbind button reads chooseItem and calls the repository on the
 * IO dispatcher. On success it switches to Main, finishes this screen and starts LoginActivity
 * with task-clearing flags.
 */
package com.evmedex.im.view.setting

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlenor.android.helper.ToastHelper
import com.fenlenor.android.helper.withTopActivity
import com.evmedex.im.R
import com.evmedex.im.databinding.ActivityDeviceBindBinding
import com.evmedex.im.model.network.DeviceItem
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.LoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceBindActivity : FragmentActivity() {

    private lateinit var binding: ActivityDeviceBindBinding
    private lateinit var phone:String
    private lateinit var adapter: DeviceBindAdapter

    /**
     * Set only once the list has loaded. It stays null before that, or if no device has isBind ==
     * 1, and the unbind button treats both cases as not yet loaded.
     */
    private var chooseItem: DeviceItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeviceBindBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing "phone" extra becomes an empty string, which is still passed to selectByPhone.
        phone = intent.getStringExtra("phone") ?: ""

        binding.ivBack.setOnClickListener { finish() }
        initRecycler()
    }

    private fun initRecycler() {
        adapter = DeviceBindAdapter()
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter

        // 加载设备列表
        lifecycleScope.launch {
            val response = AppRepository.selectByPhone(phone)
            // A null response or any code other than 0 leaves the list empty and the header
            // untouched, with no message shown.
            if (response?.code == 0) {
                response.data?.let {
                    adapter.submitList(it)

                    // find returns the first item with isBind == 1; if there is none, both header
                    // texts are set to null.
                    chooseItem = it.find { it.isBind == 1 }

                    binding.tvDeviceName.text = chooseItem?.deviceName
                    binding.tvTime.text = chooseItem?.loginTime
                }
            }
        }

        // 解绑事件
        binding.btnUnbind.setOnClickListener {
            // Copying the field to a local lets the null check smart-cast it and fixes which
            // device is sent, even if chooseItem changes later.
            val item = chooseItem
            if (item == null) {
                ToastHelper.show("设备信息未加载，请稍后再试")
                return@setOnClickListener
            }
            // The request runs on IO, so toasts and activity calls need the nested Main launch
            // below; a failed response gives no feedback.
            lifecycleScope.launch(Dispatchers.IO) {
                val response = AppRepository.unBindDevice(item.phone, item.deviceCode,null)
                if (response?.code == 0) {
                    launch(Dispatchers.Main) {
                        ToastHelper.show("解绑成功！")
                        finish()
                        withTopActivity {
                            val intent = Intent(it, LoginActivity::class.java)
                            // CLEAR_TOP removes activities above an existing LoginActivity in its
                            // task, and NEW_TASK allows starting from whichever activity
                            // withTopActivity supplies.
                            intent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            )
                            it.startActivity(intent)
                            it.finish()
                        }
                    }
                }
            }
        }
    }

    //-------------------------------------------------------------
    // RecyclerView 适配器
    //-------------------------------------------------------------
    private class DeviceBindAdapter :
        RecyclerView.Adapter<DeviceBindAdapter.DeviceBindViewHolder>() {

        private var items: List<DeviceItem> = emptyList()

        /**
         * Replaces the whole list and redraws every row, so there are no per-item change
         * animations.
         */
        fun submitList(newItems: List<DeviceItem>) {
            items = newItems
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceBindViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_device_bind, parent, false)
            return DeviceBindViewHolder(view)
        }

        override fun onBindViewHolder(holder: DeviceBindViewHolder, position: Int) {
            // Each row shows the same two fields as the header.
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        class DeviceBindViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            private val tvDeviceName: TextView = itemView.findViewById(R.id.tv_name)
            private val tvTime: TextView = itemView.findViewById(R.id.tv_time)

            fun bind(item: DeviceItem) {
                tvDeviceName.text = item.deviceName
                tvTime.text = item.loginTime
            }
        }
    }
}
