package mivotro.transport.sockets;

public final class R {
    private R() {}

}
