/*
 * Holds manager-screen state in Compose MutableState holders that are passed to small top-level
 * helpers, which read and write them through accessor functions. Draft edits replace the whole
 * Draft with a modified copy. Code and tag choices are ignored while saving is true, but role and
 * person toggles are not. submitPosting resets the posted result and, with a payload, marks
 * saving, clears the error and launches postAnnouncementSubmit. EmployeeManageScreen keeps its own
 * state across recompositions and hands it to EmployeeManageBody inside TabPage.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import net.zalledor.design.LocalToast
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Announcements
import net.zalledor.shared.manager.Draft
import net.zalledor.shared.manager.Labeled
import net.zalledor.shared.manager.Manage
import net.zalledor.shared.manager.Posting

// Picks the draft's code unless a save is in progress.
private fun selectDraftCode(
  labeled: Labeled,
  saving: MutableState<Boolean>,
  draft: MutableState<Draft>,
) {
  if (!isSaving(saving)) writeDraft(draft, readDraft(draft).copy(code = labeled.code))
}

/**
 * Flips membership of the code in roles: if roles holds A, toggling A removes it and toggling B
 * adds B, so a second toggle undoes the first; saving is not checked here.
 */
private fun toggleRole(labeled: Labeled, draft: MutableState<Draft>) {
  writeDraft(
    draft,
    readDraft(draft)
      .copy(
        roles =
          if (readDraft(draft).roles.contains(labeled.code)) {
            readDraft(draft).roles - labeled.code
          } else {
            readDraft(draft).roles + labeled.code
          }
      ),
  )
}

/**
 * Same membership flip as toggleRole, applied to people instead of roles, and likewise not gated
 * on saving.
 */
private fun togglePerson(labeled: Labeled, draft: MutableState<Draft>) {
  writeDraft(
    draft,
    readDraft(draft)
      .copy(
        people =
          if (readDraft(draft).people.contains(labeled.code)) {
            readDraft(draft).people - labeled.code
          } else {
            readDraft(draft).people + labeled.code
          }
      ),
  )
}

// Sets the draft's tag unless a save is in progress.
private fun setDraftTag(labeled: Labeled, saving: MutableState<Boolean>, draft: MutableState<Draft>) {
  if (!isSaving(saving)) writeDraft(draft, readDraft(draft).copy(tag = labeled.code))
}

// Clears the previous result and, when there is a payload, starts posting it in the background.
private fun submitPosting(
  json: JsonObject?,
  scope: CoroutineScope,
  postedOk: MutableState<Int?>,
  saving: MutableState<Boolean>,
  saveError: MutableState<String?>,
  announcements: Announcements?,
  toaster: Toaster?,
  strings: Strings,
  reload: () -> Unit,
  confirmPost: MutableState<Any?>,
) {
  setPostedOk(postedOk, null)
  // The posted result is cleared before this check, so a null payload only resets it and starts
  // nothing.
  if (json == null) return
  // Saving is set before the launch so selectDraftCode and setDraftTag already ignore input while
  // the post is running.
  setSaving(saving, true)
  setSaveError(saveError, null)
  // The coroutine runs in the caller's scope, so its lifetime follows that scope rather than this
  // function.
  scope.launch {
    postAnnouncementSubmit(
      announcements = announcements,
      json = json,
      toaster = toaster,
      strings = strings,
      reload = reload,
      confirmPost = confirmPost,
      saving = saving,
      saveError = saveError,
    )
  }
}
