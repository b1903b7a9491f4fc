package app.elvarix.chadao

import androidx.compose.runtime.MutableState

// Marks a note's verse as the one being edited.
internal class NotesEditAction(private val note: Note, private val editing: MutableState<VerseKey>) :
    () -> Unit {
  /**
   * Setting this state recomposes its readers; the note itself stays unchanged.
   */
  public override fun invoke(): Unit {
    editing.value = note.key
  }
}
