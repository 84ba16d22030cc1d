/*
 * Sends the trimmed name as an invite; only on a non-null result does it store the invite and
 * clear the name, so typed text survives a null result.
 */
package app.pelnotix.player.ui

import androidx.compose.runtime.MutableState
import app.pelnotix.player.share.NewInvite
import app.pelnotix.player.share.ShareState

internal suspend fun submitInvite(
    share: ShareState,
    name: MutableState<String>,
    created: MutableState<NewInvite?>,
) {
    share.invite(name.value.trim())?.let { invite ->
        created.value = invite
        name.value = ""
    }
}
