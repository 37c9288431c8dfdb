/*
 * Three reveal levels; NodeConfig's default reveal policy is CONTACTS.
 */
package mivotro.core.node

enum class RevealPolicy { NEVER, CONTACTS, ALWAYS }
