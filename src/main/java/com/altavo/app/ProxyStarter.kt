/*
 * Singleton function object that creates a SafeProxy and returns what its start() call gives back.
 */
package com.altavo.app

object ProxyStarter : () -> SafeProxy {

    override fun invoke(): SafeProxy {
        return SafeProxy().start()
    }
}
