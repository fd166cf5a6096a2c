/*
 * Draws a centred loading splash and one authentication form that switches between login, signup
 * and password-recovery modes. The form takes its mode and loading flag from the OrbitaUiState it
 * is given and sends every action to OrbitaViewModel, while the typed text stays local to the
 * composable. The mode decides which fields show, which headline and labels appear, and which view
 * model method the main button calls. OrbitaField gives every input the same width, shape and
 * single-line behaviour.
 */
package works.orbita.comunidade

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * The splash screen, the authentication screen and a labelled text field
 * used by it.
 */
private val OrbitaLime = Color(0xFFB9FF35)

/**
 * Holds no state and has no exit of its own, so it shows the same badge, title and spinner for as
 * long as it stays in composition.
 */
@Composable
private fun SplashScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 76 dp circle in the accent colour. clip comes before background so the fill is drawn
        // round rather than as a square.
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(CircleShape)
                .background(OrbitaLime),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "O",
                color = Color.Black,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            text = "COMUNIDADE ÓRBITA",
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp
        )
        Spacer(Modifier.height(20.dp))
        // Built without a progress value, so the indicator spins indefinitely instead of showing a
        // percentage.
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = OrbitaLime,
            strokeWidth = 2.dp
        )
    }
}

@Composable
private fun AuthScreen(
    state: OrbitaUiState,
    model: OrbitaViewModel
) {
    // The four inputs live here, outside the LazyColumn, so the text survives recomposition of the
    // single item and changes of mode. A name typed in signup is still there after switching to
    // login and back.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // The auth mode is kept as a plain string in the UI state.
    val signup = state.authMode == "signup"
    // Any authMode other than "signup" or "forgot", including "login", falls through to the login
    // layout.
    val forgot = state.authMode == "forgot"

    // imePadding keeps the form above the soft keyboard. The single-item list lets the form scroll
    // on short screens.
    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding(),
        contentPadding = PaddingValues(24.dp, 30.dp),
        verticalArrangement = Arrangement.Center
    ) {
        item {
            Column(Modifier.fillMaxWidth()) {
                Text(
                    text = "COMUNIDADE",
                    color = OrbitaLime,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    "ÓRBITA",
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Black
                )
                Spacer(Modifier.height(10.dp))
                // Headline and subtitle are chosen by mode in the same order as everywhere else:
                // forgot first, then signup, otherwise login.
                Text(
                    text = when {
                        forgot -> "Recuperar acesso"
                        signup -> "Crie sua conta"
                        else -> "Entrar na comunidade"
                    },
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = when {
                        forgot -> "Informe seu email para receber um link de redefinição."
                        signup -> "Use sua identidade para participar das rodadas de sorteio."
                        else -> "Acesse seu painel de apostador e acompanhe a ordem de chegada."
                    },
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(18.dp))
                // Google sign-in appears in login and signup but is hidden in recovery. Like the
                // main button, it is disabled while state.loading is true, so a second request
                // cannot start meanwhile.
                if (!forgot) {
                    OutlinedButton(
                        onClick = model::signInWithGoogle,
                        enabled = !state.loading,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp)
                    ) { 
                        Text("Entrar com Google")
                     }
                    Spacer(Modifier.height(18.dp))
                }
                // Fields appear in this order: signup shows name, email, phone and password; login
                // shows email and password; recovery shows email only.
                if (signup) OrbitaField(
                    displayName,
                    { displayName = it },
                    "Nome completo",
                    KeyboardType.Text
                )
                OrbitaField(
                    email,
                    { email = it },
                    "Email de acesso",
                    KeyboardType.Email
                )
                if (signup) OrbitaField(
                    phone,
                    { phone = it },
                    "Telefone (+55...)",
                    KeyboardType.Phone
                )
                // Hidden only in recovery, because resetPassword is called with the email alone.
                if (!forgot) OrbitaField(
                    password,
                    { password = it },
                    "Senha",
                    KeyboardType.Password
                )
                Spacer(Modifier.height(14.dp))
                // Reads whatever is in the local fields at click time and passes it on as typed.
                // Recovery sends only the email, signup sends all four values, and login sends the
                // email and password.
                Button(
                    onClick = {
                        when {
                            forgot -> model.resetPassword(email)
                            signup -> model.signUp(email, password, displayName, phone)
                            else -> model.signIn(email, password)
                        }
                    },
                    enabled = !state.loading,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp)
                ) { Text(if (forgot) "Enviar link" else if (signup) "Criar conta" else "Entrar") }
                Spacer(Modifier.height(12.dp))
                Text(
                    if (forgot) "Voltar ao login" else if (signup) "Já tenho conta" else "Criar conta com nome, email e telefone",
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Toggles the mode: from login the link goes to "signup", and from
                            // both signup and forgot it returns to "login".
                            model.setAuthMode(
                                if (forgot) "login"
                                else if (signup) "login" else "signup"
                            )
                        },
                    color = OrbitaLime,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * The caller owns both the value and its update lambda, so the field shows only what it is handed.
 * Typing calls onValueChange, and the new text appears once the caller's state changes.
 * keyboardType only chooses the soft keyboard layout.
 */
@Composable
private fun OrbitaField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType
) {
    // singleLine stops Enter from adding new lines. The 14 dp corners match the buttons on the
    // auth screen.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(14.dp)
    )
}
