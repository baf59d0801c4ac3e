/*
 * Shares one snapshot-state map from string keys to floats, so Compose readers recompose when
 * entries change.
 */
package ai.rentafen.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

object HeaderMotion {
    val hidden: SnapshotStateMap<String, Float> = mutableStateMapOf<String, Float>()
}
