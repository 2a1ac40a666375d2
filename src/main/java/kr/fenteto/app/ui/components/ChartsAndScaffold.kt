/*
 * Provides shared Compose pieces for the memory screens: a colored badge for the operating mode, a
 * ring gauge of current memory usage, a time-scaled line chart of usage history, and the root
 * Scaffold that places top bar, bottom tab bar and snackbar host around screen content. The gauge
 * and the chart both treat 85% as the high-pressure level and clamp percentages to 0–100 before
 * drawing, so out-of-range values pin to an edge instead of overshooting. Each drawing lambda is
 * remembered with its inputs as keys, so its Canvas reuses it until a color or the data changes.
 * Callers own the selected tab and the snackbar state; the scaffold only forwards them.
 */
package kr.fenteto.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kr.fenteto.app.ui.model.MainTab
import kr.fenteto.core.android.OperatingMode
import kr.fenteto.core.format.MemoryFormatter
import kr.fenteto.core.model.TimedMemorySample
import kr.fenteto.core.text.UiText

@Composable
fun OperatingModeBadge(
    mode: OperatingMode,
    modifier: Modifier = Modifier
) {
    // Each mode maps to a label plus a container and on-container color pair so the text keeps
    // contrast on its background. The when is exhaustive, so a new OperatingMode value will not
    // compile until it gets an entry here.
    val (label, container, content) = when (mode) {
        OperatingMode.ADVANCED_SHIZUKU -> Triple(
            "고급 모드 (Shizuku)",
            MaterialTheme.colorScheme.tertiaryContainer,
            MaterialTheme.colorScheme.onTertiaryContainer
        )
        OperatingMode.BASIC_ANDROID_13_OR_LOWER -> Triple(
            "기본 모드 (Android 13 이하)",
            MaterialTheme.colorScheme.secondaryContainer,
            MaterialTheme.colorScheme.onSecondaryContainer
        )
        OperatingMode.BASIC_ANDROID_14_OR_HIGHER -> Triple(
            "기본 모드 (Android 14+)",
            MaterialTheme.colorScheme.primaryContainer,
            MaterialTheme.colorScheme.onPrimaryContainer
        )
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = container,
        contentColor = content
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun MemoryCircularGauge(
    usedPercent: Double,
    usedBytes: Long,
    totalBytes: Long,
    modifier: Modifier = Modifier,
    diameter: Dp = 148.dp
) {
    // At 85.0 or more the filled arc switches to the error color, while 84.9 stays primary. This
    // is the same level the history chart marks with its threshold line.
    val isMemoryPressureHigh = usedPercent >= 85.0
    val primaryColor = if (isMemoryPressureHigh) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    val trackColor = MaterialTheme.colorScheme.surfaceVariant

    // 135°에서 시작하는 270° 호: 트랙 위에 사용률만큼 채움
    val drawGauge: DrawScope.() -> Unit = remember(trackColor, usedPercent, primaryColor) {
        {
            // The arc is inset by half the stroke on every side because a stroke is centered on
            // its path. With the default 148dp diameter and the 14dp stroke, the arc box is 134dp
            // square and starts at 7dp.
            val stroke = 14.dp.toPx()
            val padding = stroke / 2f
            val arcSize = Size(width = size.width - stroke, height = size.height - stroke)
            drawArc(
                color = trackColor,
                startAngle = 135f,
                sweepAngle = 270f,
                useCenter = false,
                topLeft = Offset(padding, padding),
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round)
            )
            // Usage maps linearly onto the 270° track: 50% gives 135°, 120% clamps to the full
            // 270° and a negative value gives 0. It is drawn after the track so it paints on top.
            val sweep = usedPercent.coerceIn(0.0, 100.0).toFloat() / 100f * 270f
            drawArc(
                color = primaryColor,
                startAngle = 135f,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = Offset(padding, padding),
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round)
            )
        }
    }

    // size(diameter) makes the Box square, which keeps the arc circular because arcSize comes from
    // the Canvas width and height.
    Box(
        modifier = modifier.size(diameter),
        contentAlignment = Alignment.Center
    ) {
        // The Canvas fills the Box and the Column of text is centered over it, so the percent and
        // byte figures sit inside the ring.
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = drawGauge)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = MemoryFormatter.formatPercent(usedPercent),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                text = "${MemoryFormatter.formatBytes(usedBytes)} / ${MemoryFormatter.formatBytes(totalBytes)}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * 히스토리 사용률 미니 차트(라인). Compose Canvas 기본 도형만 사용합니다.
 */
@Composable
fun UsageHistoryLineChart(
    samples: List<TimedMemorySample>,
    modifier: Modifier = Modifier,
    chartHeight: Dp = 120.dp
) {
    val lineColor = MaterialTheme.colorScheme.primary
    val gridColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
    // With no samples only a blank placeholder of the same height is shown, and the axis labels
    // and sample count are left out.
    if (samples.isEmpty()) {
        Surface(
            modifier = modifier
                .fillMaxWidth()
                .height(chartHeight),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {}
        return
    }
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "100%",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = "기준 85%",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(chartHeight),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
        ) {
            // Colors are read here during composition and captured by the lambda, because the draw
            // block runs outside composition and cannot read MaterialTheme.
            val thresholdColor = MaterialTheme.colorScheme.error.copy(alpha = 0.45f)
            // The lambda is rebuilt only when a key changes; the samples key is compared by
            // equals, so a new list with equal contents keeps the existing lambda.
            val drawChart: DrawScope.() -> Unit = remember(gridColor, thresholdColor, samples, lineColor) {
                {
                    val w = size.width
                    val h = size.height
                    val yLine50 = h * 0.5f
                    // Canvas y grows downward, so a value v% sits at h * (1 - v/100): 85% lies 15%
                    // of the height from the top and 50% lies halfway.
                    val yLine85 = h * (1f - 0.85f)
                    drawLine(
                        color = gridColor,
                        start = Offset(0f, yLine50),
                        end = Offset(w, yLine50),
                        strokeWidth = 1.dp.toPx()
                    )
                    drawLine(
                        color = thresholdColor,
                        start = Offset(0f, yLine85),
                        end = Offset(w, yLine85),
                        strokeWidth = 1.dp.toPx()
                    )
                    // Sorting by time makes the path run left to right even if samples arrive out
                    // of order. sortedBy is stable, so samples with equal timestamps keep their
                    // input order.
                    val sorted = samples.sortedBy { it.epochMillis }
                    // One sample has no time span to spread over, so it is drawn as a dot centered
                    // horizontally.
                    if (sorted.size == 1) {
                        val y = h * (1f - sorted.first().usedPercent.coerceIn(0.0, 100.0).toFloat() / 100f)
                        drawCircle(
                            color = lineColor,
                            radius = 4.dp.toPx(),
                            center = Offset(w / 2f, y)
                        )
                    } else {
                        val minT = sorted.first().epochMillis
                        val maxT = sorted.last().epochMillis
                        // The span is forced to at least 1 ms so samples that share one timestamp
                        // do not divide by zero; they then all land at x = 0. For example, times
                        // 1000, 1500 and 2000 give a span of 1000 and x values of 0, w/2 and w.
                        val span = (maxT - minT).coerceAtLeast(1L).toFloat()
                        val path = Path()
                        sorted.forEachIndexed { idx, s ->
                            val x = ((s.epochMillis - minT) / span) * w
                            val y = (1f - s.usedPercent.coerceIn(0.0, 100.0).toFloat() / 100f) * h
                            // The first sample starts the path and every later one adds a straight
                            // segment from the previous point.
                            if (idx == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        drawPath(
                            path = path,
                            color = lineColor,
                            style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round)
                        )
                    }
                }
            }
            // The padding shrinks the area the draw block sees, so the round-capped line and the
            // dot stay clear of the rounded surface edge.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                onDraw = drawChart
            )
        }
        Spacer(modifier = Modifier.height(2.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "0%",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The count shows the full samples list size, including samples that share a
            // timestamp.
            Text(
                text = UiText.formatChartSampleCount(samples.size),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
fun FenteToRootScaffold(
    selectedTab: MainTab,
    operatingMode: OperatingMode,
    onSelectTab: (MainTab) -> Unit,
    snackbarHostState: SnackbarHostState,
    content: @Composable (Modifier) -> Unit
) {
    // Scaffold measures the top and bottom bars and passes their insets as padding. This padding
    // is folded into the Modifier handed to content, so a screen must apply that modifier or its
    // content will sit under the bars.
    Scaffold(
        topBar = {
            Surface(
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 1.dp
            ) {
                FenteToTopBarContent(operatingMode = operatingMode)
            }
        },
        bottomBar = {
            Surface(
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 3.dp,
                shadowElevation = 4.dp
            ) {
                // The bottom bar only reports taps through onSelectTab. The highlighted tab
                // changes only when the caller passes a new selectedTab back in.
                FenteToBottomBarContent(
                    selectedTab = selectedTab,
                    onSelectTab = onSelectTab
                )
            }
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { padding ->
        content(Modifier.fillMaxSize().padding(padding))
    }
}
