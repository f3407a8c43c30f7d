package quirks

import compat.QuirkCollection

class DeviceQuirk

class ValueQuirk(@JvmField val value: Any?)

// The quirks of this device: it holds one DeviceQuirk.
object QuirkRegistry : QuirkCollection(listOf(DeviceQuirk()))
