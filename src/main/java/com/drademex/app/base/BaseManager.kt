/*
 * Base for USSD flow managers holding a Flutter MethodChannel, a USSD API and an input map;
 * subclasses supply the provider, dial number and session handler.
 */
package com.drademex.app.base

import com.mivaria.lib.libussd.IUSSDApi
import com.mivaria.lib.libussd.USSDManager
import io.flutter.plugin.common.MethodChannel

abstract class BaseManager(
     internal var channel: MethodChannel,
     internal var iussdApi: IUSSDApi,
     var data: Map<String, Any>,
 ) {
     /**
      * Getters read data on each call, so reassigning data changes their results; a missing key
      * returns the string "null".
      */
     val flowname get(): String {
         return data.get("flowName").toString()
     }
     val amount get(): String {
         return data.get("amount").toString()
     }
     val pinCode get(): String {
         return data.get("pin").toString()
     }
     val phone get(): String {
         return data.get("phone").toString()
     }
     val reference get(): String {
         return data.get("reference").toString()
     }

     internal abstract val providerId: String
     internal abstract val dialNumber: String
     internal abstract val handler : USSDManager.IUSSDSessionHandler


}
