/*
 * Renders one form that serves three auth modes (sign-up, password reset and sign-in), chosen by
 * two flags where signup is tested before forgot in every chained condition. Field text lives in
 * MutableState objects the caller owns, so typed values survive mode switches and recompositions,
 * and the composable only writes to them through each field's change callback. The submit button
 * reads those states at click time and routes them to the matching view-model call. Loading and
 * cooldown values from the UI state gate that button, and the text buttons at the bottom change
 * the mode through setAuthMode.
 */
package works.orbita.comunidade

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on LazyItemScope, so it is called from inside a lazy list item. Sign-in mode is the
 * case where both signup and forgot are false.
 */
@Composable internal fun LazyItemScope.AuthScreenItemContent(signup: Boolean, forgot: Boolean, state: OrbitaUiState, model: OrbitaViewModel, name: MutableState<String>, invite: MutableState<String>, email: MutableState<String>, password: MutableState<String>) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(42.dp).clip(CircleShape).border(1.dp, OrbitaLime, CircleShape), contentAlignment = Alignment.Center) { Text("O", color = OrbitaLime, fontWeight = FontWeight.Black) }; Spacer(Modifier.width(12.dp)); Text("ÓRBITA", fontWeight = FontWeight.Black, letterSpacing = 5.sp) }
            // Both headline and subtitle use the same precedence: signup first, then forgot, then
            // the sign-in wording.
            Spacer(Modifier.height(38.dp)); Text(if (signup) "Crie sua identidade." else if (forgot) "Recupere seu acesso." else "Bem-vindo de volta.", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineLarge); Text(if (signup) "Entre por convite e faça parte da comunidade." else if (forgot) "Enviaremos um link seguro para seu e-mail." else "Suas comunidades, conversas e pessoas no seu celular.", Modifier.padding(top = 8.dp, bottom = 28.dp), color = OrbitaMuted)
            // AnimatedVisibility animates the name and invite fields in and out when the mode
            // changes, instead of dropping them at once; their state stays with the caller either
            // way.
            AnimatedVisibility(signup) { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { OrbitaField(name.value, { name.value = it }, "Nome completo", KeyboardType.Text); OrbitaField(invite.value, { invite.value = it }, "Convite", KeyboardType.Text) } }
            OrbitaField(email.value, { email.value = it }, "E-mail", KeyboardType.Email)
            // This check tests only forgot, so the password field shows in sign-up and sign-in
            // modes and is hidden in reset mode, where resetPassword needs only the e-mail.
            if (!forgot) { Spacer(Modifier.height(12.dp)); OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Senha") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, shape = RoundedCornerShape(14.dp)) }
            // Enabled only when nothing is loading and the cooldown is exactly 0; a cooldown of 5
            // disables it and labels it "Aguarde 5s". While loading, the spinner replaces any
            // label. Otherwise the cooldown label comes first, then sign-up with a pending
            // reconfirmation shows "Enviar novamente" ahead of "Criar conta".
            Spacer(Modifier.height(18.dp)); Button({ if (signup) model.signUp(name.value, email.value, password.value, invite.value) else if (forgot) model.resetPassword(email.value) else model.signIn(email.value, password.value) }, Modifier.fillMaxWidth().height(54.dp), enabled = !state.loading && state.authCooldownSeconds == 0, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = OrbitaLime, contentColor = Color.Black)) { if (state.loading) CircularProgressIndicator(Modifier.size(21.dp), color = Color.Black, strokeWidth = 2.dp) else Text(if (state.authCooldownSeconds > 0) "Aguarde ${state.authCooldownSeconds}s" else when { signup && state.authPendingReconfirmation -> "Enviar novamente"; signup -> "Criar conta"; forgot -> "Enviar link"; else -> "Acessar" }) }
            // Shown under the button for as long as the cooldown is positive, to explain why it is
            // disabled.
            if (state.authCooldownSeconds > 0) Text("Proteção de acesso ativa. Aguarde a contagem terminar antes de tentar novamente.", Modifier.fillMaxWidth().padding(top = 10.dp), color = OrbitaMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
            // Reset and sign-up both lead back to "signin", and sign-in leads to "signup", so
            // reset mode is reached only through the link below.
            Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) { TextButton({ model.setAuthMode(if (signup || forgot) "signin" else "signup") }) { Text(if (signup) "Já tenho conta" else if (forgot) "Voltar para entrar" else "Não tenho conta") } }
            // Shown only in sign-in mode, this is the single entry point into "forgot".
            if (!signup && !forgot) TextButton(onClick = { model.setAuthMode("forgot") }, modifier = Modifier.fillMaxWidth(), content = { Text("Não consegue acessar?") })
}
