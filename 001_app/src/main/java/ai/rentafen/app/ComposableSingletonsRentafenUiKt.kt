package ai.rentafen.app

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stateless composable lambdas kept in one object, so each is a single shared instance.
 */
object ComposableSingletonsRentafenUiKt {
  /** Small gap item in a lazy list. */
  val lambda1408902336: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(2.dp))
    }

  /** Empty content. */
  val lambda1591698425: @Composable () -> Unit = {}
}
