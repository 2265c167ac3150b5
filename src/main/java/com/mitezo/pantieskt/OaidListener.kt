/*
 * Receives the SDK's identifier callback and hands the supplier's OAID to OaidHelper, or null when
 * no supplier arrives, whatever isSupported says.
 */
package com.mitezo.pantieskt

import com.bun.supplier.IIdentifierListener
import com.bun.supplier.IdSupplier

internal class OaidListener : IIdentifierListener {

    companion object {
        val instance = OaidListener()
    }

    override fun OnSupport(isSupported: Boolean, supplier: IdSupplier?) {
        OaidHelper.setOaid(supplier?.getOAID())
    }

}
