/*
 * Server reply for one queued punch, matched by id.
 */
package pt.cubo.access.core

data class SyncAck(val id: String, val status: String)
