package mivotro.transport

/** Links that learn a neighbor's beacon implement this. */
interface BeaconLink { val peerBeacon: ByteArray? }
