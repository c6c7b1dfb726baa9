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
      * Every getter here returns the text "null" for a missing key, never null or an empty string.
      */
     val flowname get(): String {
         val value = data.get("flowName")
         return value.toString()
     }
     val amount get(): String {
         val value = data.get("amount")
         return value.toString()
     }
     val pinCode get(): String {
         val value = data.get("pin")
         return value.toString()
     }
     val phone get(): String {
         val value = data.get("phone")
         return value.toString()
     }
     val reference get(): String {
         val value = data.get("reference")
         return value.toString()
     }

     /**
      * Subclasses supply the provider, the number to dial and the session handler.
      */
     internal abstract val providerId: String
     internal abstract val dialNumber: String
     internal abstract val handler : USSDManager.IUSSDSessionHandler


}
