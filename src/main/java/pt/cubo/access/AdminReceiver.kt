package pt.cubo.access

import android.app.admin.DeviceAdminReceiver

/** Device-admin component: lets MainActivity use lock-task and the other device-owner powers. */
class AdminReceiver : DeviceAdminReceiver()
