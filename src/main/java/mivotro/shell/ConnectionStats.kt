package mivotro.shell

/** Session, friend, page and carried counts. */
class ConnectionStats(val sessions: Int, val friends: Int, val pages: Int, val carried: Int)
