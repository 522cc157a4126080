/*
 * Builds two filled icons as lazily created vector images, each a single closed path on the
 * standard 24-unit material icon grid: a circle for Mic and a square for Stop.
 */
package space.renroto.compose.material3.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector

/** Placeholder art: a solid circle. */
val Icons.Filled.Mic: ImageVector by lazy {
    materialIcon("Filled.Mic") {
        materialPath {
            moveTo(4f, 12f)
            // One arc cannot draw a whole circle, because its start and end would be the same
            // point, so two half-circles of radius 8 go from (4,12) to (20,12) and back, centred
            // on (12,12).
            arcTo(8f, 8f, 0f, true, true, 20f, 12f)
            arcTo(8f, 8f, 0f, true, true, 4f, 12f)
            close()
        }
    }
}

/** Placeholder art: a solid square. */
val Icons.Filled.Stop: ImageVector by lazy {
    materialIcon("Filled.Stop") {
        materialPath {
            // Runs from 6 to 18 on each axis, a 12-unit square centred on the grid.
            moveTo(6f, 6f)
            horizontalLineTo(18f)
            verticalLineTo(18f)
            horizontalLineTo(6f)
            close()
        }
    }
}
