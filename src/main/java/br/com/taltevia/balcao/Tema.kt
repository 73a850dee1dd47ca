/*
 * Defines the app's look: a fixed palette of named colors, three font families loaded from bundled
 * font resources, and a Material 3 light color scheme and typography built from them. TemaBalcao
 * applies that scheme and typography to whatever content it wraps, so screens must be composed
 * inside it to read them through MaterialTheme. Marca draws the logo image beside the word
 * "balcão", and sets its color, size, weight and font directly rather than reading them from the
 * theme.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Paleta do balcão.
val AzulBalcao = Color(0xFF1D4ED8)
/**
 * Every palette value is public, so composables can use a color directly (as Marca does with
 * Tinta), while Cores assigns the same values to Material roles.
 */
val AzulEscuro = Color(0xFF1E40AF)
val AzulFundo = Color(0xFFE8EFFE)
val VerdeLaser = Color(0xFF3DD68C)
val Papel = Color(0xFFEEF0F3)
val Tinta = Color(0xFF161A21)
val TextoForte = Color(0xFF14161C)
val TextoSuave = Color(0xFF5C6572)
val Borda = Color(0xFFE3E6EC)
val BordaForte = Color(0xFFCFD5DF)
val FundoSuave = Color(0xFFF6F7FA)
val Perigo = Color(0xFFB3261E)
val PerigoFundo = Color(0xFFFDECEA)
val Sucesso = Color(0xFF157A3A)
val SucessoFundo = Color(0xFFE6F6EC)
val Alerta = Color(0xFF9A5B00)

// Bricolage Grotesque (marca e títulos) + IBM Plex Sans (interface) + Plex Mono.
val FonteTitulo = FontFamily(Font(R.font.bricolage_extrabold, FontWeight.ExtraBold))

/**
 * Compose picks the Font whose weight matches the requested one, and a weight not listed here,
 * such as Light, resolves to the closest of these four.
 */
val FonteTexto = FontFamily(
    Font(R.font.plexsans_regular, FontWeight.Normal),
    Font(R.font.plexsans_medium, FontWeight.Medium),
    Font(R.font.plexsans_semibold, FontWeight.SemiBold),
    Font(R.font.plexsans_bold, FontWeight.Bold),
)

/**
 * There is no Medium face here, so a Medium request on this family resolves to one of the listed
 * weights.
 */
val FonteMono = FontFamily(
    Font(R.font.plexmono_regular, FontWeight.Normal),
    Font(R.font.plexmono_semibold, FontWeight.SemiBold),
    Font(R.font.plexmono_bold, FontWeight.Bold),
)

/**
 * Roles not named here keep the lightColorScheme defaults, while every surface container level is
 * set from the palette, white or FundoSuave.
 */
private val Cores = lightColorScheme(
    primary = AzulBalcao,
    onPrimary = Color.White,
    primaryContainer = AzulFundo,
    onPrimaryContainer = AzulEscuro,
    secondary = Tinta,
    onSecondary = Color.White,
    secondaryContainer = FundoSuave,
    onSecondaryContainer = TextoForte,
    tertiary = Sucesso,
    onTertiary = Color.White,
    tertiaryContainer = SucessoFundo,
    onTertiaryContainer = Sucesso,
    background = Papel,
    onBackground = TextoForte,
    surface = Color.White,
    onSurface = TextoForte,
    surfaceVariant = FundoSuave,
    onSurfaceVariant = TextoSuave,
    surfaceContainer = FundoSuave,
    surfaceContainerLow = Color.White,
    surfaceContainerLowest = Color.White,
    error = Perigo,
    onError = Color.White,
    errorContainer = PerigoFundo,
    onErrorContainer = Perigo,
    outline = BordaForte,
    outlineVariant = Borda,
    surfaceContainerHigh = FundoSuave,
    surfaceContainerHighest = FundoSuave,
)

/**
 * All title styles use ExtraBold, the only weight FonteTitulo has, and styles not named here, such
 * as displayLarge, keep the Material defaults and their default font. bodySmall carries TextoSuave
 * as its color, so Text in that style is grey unless the caller passes a color.
 */
private val Tipos = Typography(
    displaySmall = TextStyle(fontFamily = FonteTitulo, fontWeight = FontWeight.ExtraBold, fontSize = 36.sp),
    headlineLarge = TextStyle(fontFamily = FonteTitulo, fontWeight = FontWeight.ExtraBold, fontSize = 32.sp),
    headlineMedium = TextStyle(fontFamily = FonteTitulo, fontWeight = FontWeight.ExtraBold, fontSize = 26.sp),
    headlineSmall = TextStyle(fontFamily = FonteTitulo, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp),
    titleLarge = TextStyle(fontFamily = FonteTexto, fontWeight = FontWeight.Bold, fontSize = 20.sp),
    titleMedium = TextStyle(fontFamily = FonteTexto, fontWeight = FontWeight.SemiBold, fontSize = 16.sp),
    titleSmall = TextStyle(fontFamily = FonteTexto, fontWeight = FontWeight.SemiBold, fontSize = 14.sp),
    bodyLarge = TextStyle(fontFamily = FonteTexto, fontSize = 16.sp),
    bodyMedium = TextStyle(fontFamily = FonteTexto, fontSize = 14.sp),
    bodySmall = TextStyle(fontFamily = FonteTexto, fontSize = 12.sp, color = TextoSuave),
    labelLarge = TextStyle(fontFamily = FonteTexto, fontWeight = FontWeight.SemiBold, fontSize = 15.sp),
    labelMedium = TextStyle(fontFamily = FonteTexto, fontWeight = FontWeight.Medium, fontSize = 12.sp),
    labelSmall = TextStyle(fontFamily = FonteTexto, fontWeight = FontWeight.Medium, fontSize = 11.sp),
)

/**
 * Only the light scheme is ever supplied, so the system dark mode setting does not change these
 * colors.
 */
@Composable
fun TemaBalcao(conteudo: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Cores, typography = Tipos, content = conteudo)
}

/** Marca do app: o símbolo seguido do nome "balcão". */
@Composable
fun Marca(
    alturaDoSimbolo: Dp = 40.dp,
    textoSp: Int = 30,
) {
    // Centering vertically keeps the word level with the middle of the symbol, whatever size
    // alturaDoSimbolo gives it.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A single Dp passed to size makes the symbol square, 40 by 40 dp by default.
        Image(
            painter = painterResource(R.drawable.logo_balcao),
            contentDescription = "Balcão",
            modifier = Modifier.size(alturaDoSimbolo),
        )
        Spacer(Modifier.width(10.dp))
        // textoSp becomes sp, so the default 30 gives 30.sp. That size follows the user's font
        // scale while the symbol's dp size does not, so at larger font scales the word grows
        // relative to the symbol.
        Text(
            text = "balcão",
            color = Tinta,
            fontSize = textoSp.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = FonteTitulo,
        )
    }
}
