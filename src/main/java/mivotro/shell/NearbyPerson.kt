package mivotro.shell

import mivotro.core.id.PubKey

/** What you know about someone right now — a name with provenance and whether we can reach them. */
class NearbyPerson(val key: PubKey, val name: String, val ownsName: Boolean, val inRange: Boolean, val hasPage: Boolean)
