/*
 * Holds a Long version number and a block that takes a SQLDelight Transaction.
 */
package app.sync

import app.cash.sqldelight.Transacter.Transaction

class VersionedBlock(val afterVersion: Long, val block: (Transaction) -> Unit) {}
