// Stand-in for Play services' Status and its obfuscated exception j: the real Status has no static i.
package com.google.android.gms.common.api

class Status {
    companion object {
        @JvmField
        val i = Status()
    }
}

class j_2(@JvmField val status: Status) : Exception()
