package app.core

import android.content.Context

suspend fun setupContext(scope: l0.I_2, context: Context, host: c.i) {
    // Passes a ContextSetupBlock for context and host to p.Z0_2.d on scope.
    p.Z0_2.d(scope, ContextSetupBlock(context, host, null), null, 11)
}
