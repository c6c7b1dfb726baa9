/*
 * Base for USSD session handlers bound to a reassignable BaseManager subtype.
 */
package com.drademex.app.base

import com.mivaria.lib.libussd.USSDManager

abstract class BaseFlow<T : BaseManager>(internal var manager: T) :
    USSDManager.IUSSDSessionHandler
