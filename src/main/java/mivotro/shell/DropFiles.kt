package mivotro.shell

import android.content.Context
import java.io.File
import mivotro.core.id.Hash

/** Where a drop's media lives on disk: one file per drop id, there once its chunks have arrived. */
object DropFiles {
    fun file(ctx: Context, id: Hash): File = File(ctx.filesDir, "drops").apply { mkdirs() }.resolve(id.hex())
}
