/*
 * Asks the share state for a fresh invite for one invitee and publishes the result to the dialog's
 * Compose state, which recomposes readers of it.
 */
package app.pelnotix.player.ui

import androidx.compose.runtime.MutableState

import app.pelnotix.player.share.Invitee
import app.pelnotix.player.share.NewInvite
import app.pelnotix.player.share.ShareState

/**
 * 重置该成员的邀请码；返回新邀请时写入 [created]，返回 null 时保持不变。
 */
internal suspend fun resetInviteForInvitee(
    share: ShareState,
    invitee: Invitee,
    created: MutableState<NewInvite?>,
) {
    share.resetInvite(invitee.id)?.let { created.value = it }
}
