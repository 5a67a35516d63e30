package standin.host.agent;

/** Stand-in for the mod loader's class transformation: placeholder, filled by the host issue. */
public final class MixinAgent {
    public static void premain(String args, java.lang.instrument.Instrumentation instrumentation) {
    }
}
