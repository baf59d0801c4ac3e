/*
 * Trip editing controls: a dashed "New trip" pill, a back row, an "Edit trip" button, and a
 * bottom-sheet overlay that lists a trip's editable fields. The overlay reads everything it shows
 * from AppState and sends every action to RentafenEngine (closeEditTrip, changeTripField,
 * openChangeSheet), so state flows down and taps flow back to the engine. Whether the sheet shows,
 * and how far it is faded and slid in, follows st.editSheetOpen through an animated progress
 * value. The sheet's fixed height is built from the same constants that size its inner boxes, so
 * those must change together.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.seq1.kit.ui.motionTween

const val NEW_TRIP_SCREEN = "new_trip"

/**
 * Height of BackToTripRow below.
 */
val TRIP_ROW = 52.dp
val NEW_TRIP_PILL_WIDTH = 116.dp

/**
 * Used both to cap how many fields are shown and to size the rows column, so a seventh field is
 * dropped rather than overflowing the card.
 */
private const val EDIT_ROWS = 6
/**
 * With six 64dp rows the field block is 384dp, so EDIT_SHEET_HEIGHT works out to
 * 36+30+8+40+10+384+12+34 = 554dp; each term matches a padding, spacer or box height in the
 * overlay.
 */
private val EDIT_ROW = 64.dp
private val EDIT_LINE = 40.dp

// Card padding, title, gaps, notice line, field rows and action row stacked.
private val EDIT_SHEET_HEIGHT =
  (18.dp * 2) + 30.dp + 8.dp + EDIT_LINE +
    10.dp + (EDIT_ROW * EDIT_ROWS) + 12.dp + 34.dp

/**
 * Outlined with a dashed stroke drawn in drawBehind, since Modifier.border draws only solid lines;
 * it is clickable as a button with its own content description.
 */
@Composable
fun NewTripPill(onClick: () -> Unit) {
  val t = LocalVType.current
  val shape = RoundedCornerShape(22.dp)
  Row(
    Modifier
      .widthIn(min = NEW_TRIP_PILL_WIDTH)
      .heightIn(min = 44.dp)
      .probe("new-trip")
      .testTag("rentafen-new-trip")
      .clip(shape)
      .drawBehind {
        val stroke = 1.dp.toPx()
        // The rect is inset by half the stroke width, so at 1dp it starts at 0.5dp and is 1dp
        // smaller overall, keeping the whole line inside the clip; dashes are 4dp on and 3dp off.
        drawRoundRect(
          color = V.line2,
          topLeft = Offset(stroke / 2, stroke / 2),
          size = Size(size.width - stroke, size.height - stroke),
          cornerRadius = CornerRadius(22.dp.toPx()),
          style = Stroke(
            width = stroke,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
          ),
        )
      }
      .clickable(role = Role.Button, onClick = onClick)
      .semantics { contentDescription = "New trip" }
      .padding(horizontal = 14.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Center,
  ) {
    // A plus sign from two 2dp lines crossing at the centre, each inset 1dp from the edges; mid
    // serves both axes because the canvas is square.
    Canvas(Modifier.size(14.dp)) {
      val sw = 2.dp.toPx()
      val mid = size.width / 2
      drawLine(
        V.t1,
        Offset(mid, 1.dp.toPx()),
        Offset(mid, size.height - 1.dp.toPx()),
        strokeWidth = sw,
      )
      drawLine(
        V.t1,
        Offset(1.dp.toPx(), mid),
        Offset(size.width - 1.dp.toPx(), mid),
        strokeWidth = sw,
      )
    }
    Spacer(Modifier.width(6.dp))
    BasicText(
      "New trip",
      maxLines = 1,
      style = t.sans(13.sp, V.t1, FontWeight.Medium, 1.2f),
    )
  }
}

@Composable
fun BackToTripRow(
  place: String?,
  onBack: () -> Unit,
) {
  // The row keeps its TRIP_ROW height even when place is null, so content below does not shift
  // when the back pill appears or goes.
  Row(
    Modifier
      .fillMaxWidth()
      .height(TRIP_ROW)
      .probe("new-trip-back-row"),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    if (place != null) {
      Box(Modifier.probe("new-trip-back")) {
        Pill("‹ Back to $place", accent = false, onClick = onBack)
      }
    }
  }
}

/**
 * Same text style as the new-trip pill but with a solid border and a fixed 36dp height.
 */
@Composable
fun EditTripButton(onClick: () -> Unit) {
  val t = LocalVType.current
  val shape = RoundedCornerShape(18.dp)
  Box(
    Modifier
      .height(36.dp)
      .probe("edit-trip")
      .testTag("rentafen-edit-trip")
      .clip(shape)
      .border(1.dp, V.line2, shape)
      .clickable(role = Role.Button, onClick = onClick)
      .semantics { contentDescription = "Edit trip" }
      .padding(horizontal = 14.dp),
    contentAlignment = Alignment.Center,
  ) {
    BasicText(
      "Edit trip",
      maxLines = 1,
      style = t.sans(13.sp, V.t1, FontWeight.Medium, 1.2f),
    )
  }
}

@Composable
fun EditTripSheetOverlay(
  engine: RentafenEngine,
  st: AppState,
) {
  val t = LocalVType.current
  // Animates from 0 to 1 on open and back on close over 600ms; the same value drives the fade of
  // the whole overlay and the card's slide.
  val progress by animateFloatAsState(
    if (st.editSheetOpen) 1f else 0f,
    motionTween(600, V.ease),
    label = "edit-trip-sheet",
  )

  Box(
    Modifier
      .fillMaxSize()
      .probe("edit-trip-sheet")
      .graphicsLayer { alpha = progress },
  ) {
    // Nothing is composed once fully closed, so the scrim stops catching taps; while the close
    // animation runs the content stays and fades out.
    if (progress > 0f) {
      // Any tap on the scrim outside the card closes the sheet through the engine.
      Box(
        Modifier
          .fillMaxSize()
          .background(V.scrim)
          .pointerInput(Unit) { detectTapGestures { engine.closeEditTrip() } },
      )
      // A sheet built for a different trip than the home trip is ignored; the card then shows an
      // empty title and no rows, but Close still works.
      val sheet = st.editSheet?.takeIf { it.tripId == st.homeTrip?.id }
      val shape = RoundedCornerShape(V.rSheet)
      // Pinned to the bottom and padded vertically by the bar height so it sits above the bar; at
      // progress 0.5 it is shifted 12dp down, at 1 it rests in place.
      Column(
        Modifier
          .align(Alignment.BottomCenter)
          .fillMaxWidth()
          .padding(horizontal = 8.dp, vertical = V.barHeight)
          .height(EDIT_SHEET_HEIGHT)
          .probe("edit-trip-card")
          .graphicsLayer { translationY = (1f - progress) * 24.dp.toPx() }
          .clip(shape)
          .background(V.s1)
          .border(1.dp, V.line, shape)
          // Taps on the card itself stay off the scrim.
          .pointerInput(Unit) { detectTapGestures { } }
          .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Box(Modifier.fillMaxWidth().height(30.dp), contentAlignment = Alignment.CenterStart) {
          BasicText(
            sheet?.title.orEmpty(),
            modifier = Modifier.a11yHeading(),
            maxLines = 1,
            style = t.serif(24.sp),
          )
        }
        Spacer(Modifier.height(8.dp))
        // The box keeps its 40dp height whether or not any line is shown, and long text is cut to
        // two lines with an ellipsis.
        Box(
          Modifier
            .fillMaxWidth()
            .height(EDIT_LINE)
            .probe("edit-trip-line"),
          contentAlignment = Alignment.TopStart,
        ) {
          // An edit notice takes the place of the sheet's own line.
          (st.editNotice ?: sheet?.line)?.let { line ->
            BasicText(
              line,
              maxLines = 2,
              overflow = TextOverflow.Ellipsis,
              style = t.sans(13.sp, V.t3, lineHeight = 1.4f),
            )
          }
        }
        Spacer(Modifier.height(10.dp))
        Column(
          Modifier
            .fillMaxWidth()
            .height(EDIT_ROW * EDIT_ROWS)
            .probe("edit-trip-rows"),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          // Each row's change pill reports its field key to the engine; all rows share the sheet's
          // one change label.
          sheet?.fields?.take(EDIT_ROWS)?.forEach { field ->
            EditFieldRow(
              field = field,
              changeLabel = sheet.changeLabel,
              onChange = { engine.changeTripField(field.key) },
            )
          }
        }
        Spacer(Modifier.height(12.dp))
        // Buttons are packed to the right with 8dp gaps; Close is always present.
        Row(
          Modifier.fillMaxWidth().height(34.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The request-change pill appears only when the sheet supplies a label and
          // st.homeChange() has a sheet to open.
          sheet?.requestChangeLabel?.takeIf { st.homeChange()?.sheet != null }?.let { label ->
            Box(Modifier.testTag("rentafen-edit-request-change")) {
              Pill(label, accent = true, onClick = { engine.openChangeSheet() })
            }
          }
          Pill("Close", accent = false, onClick = { engine.closeEditTrip() })
        }
      }
    }
  }
}

/**
 * One field row; the merged semantics make a screen reader read the row as one item, e.g. label
 * "Dates", no display and lock "L" give "Dates: Not set. L".
 */
@Composable
private fun EditFieldRow(
  field: TripEditField,
  changeLabel: String,
  onChange: () -> Unit,
) {
  val t = LocalVType.current
  Row(
    Modifier
      .fillMaxWidth()
      .height(EDIT_ROW)
      .probe("edit-trip-row-${field.key}")
      .drawBottomLine()
      .semantics(mergeDescendants = true) {
        contentDescription = "${field.label}: ${field.display ?: "Not set"}" +
          field.lock?.let { ". $it" }.orEmpty()
      },
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(
      Modifier.weight(1f),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      BasicText(
        field.label,
        maxLines = 1,
        style = t.sans(12.sp, V.t3, lineHeight = 1.3f),
      )
      // A missing value shows "Not set" in the muted colour instead of the main text colour.
      BasicText(
        field.display ?: "Not set",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = t.sans(
          15.sp,
          if (field.display != null) V.t1 else V.t3,
          FontWeight.Medium,
          1.35f,
        ),
      )
      // The lock reason is drawn only for fields that cannot be edited, though the spoken
      // description includes it whenever it is set.
      if (!field.editable && field.lock != null) {
        BasicText(
          field.lock,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          style = t.sans(11.5.sp, V.t3, lineHeight = 1.3f),
        )
      }
    }
    Spacer(Modifier.width(10.dp))
    // The 96dp slot stays even when no pill is shown, so the text column has the same width in
    // every row.
    Box(
      Modifier.width(96.dp).height(34.dp),
      contentAlignment = Alignment.CenterEnd,
    ) {
      if (field.editable) {
        Box(Modifier.testTag("rentafen-edit-change-${field.key}")) {
          Pill(changeLabel, accent = false, onClick = onChange)
        }
      }
    }
  }
}
