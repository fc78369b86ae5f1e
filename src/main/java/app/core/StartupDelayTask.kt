/*
 * Suspends only to refresh the session through AuthRepository.
 */
package app.core

import kotlinx.coroutines.CoroutineScope

class StartupDelayTask {
    suspend operator fun invoke(scope: CoroutineScope) {
        AuthRepository.refreshSession()
    }

}
