// Stand-in for the app's server (the real one cannot be had): command-line entry point.
package stub.server

import java.util.concurrent.CountDownLatch

/** `--port 8080 --config stub.properties --min-version 0 ...` (names: StubConfig.set). */
fun main(args: Array<String>) {
    val config = StubConfig.fromArgs(args)
    val server = StubServer(config)
    server.start(config.port)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    CountDownLatch(1).await()
}
