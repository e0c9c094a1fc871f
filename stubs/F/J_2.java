package F;

// Stand-in for the Flutter engine's MethodChannel.
public final class J_2 {
    public final s_2 messenger;
    public final String name;
    public final O.m_2 codec;

    public J_2(s_2 messenger, String name, O.m_2 codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /**
     * The handler gets raw calls, while Flutter decodes them through its codec.
     */
    public void h(O.i_2 handler) {
        messenger.setHandler(name, handler);
    }
}
