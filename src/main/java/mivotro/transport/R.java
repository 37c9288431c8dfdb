package mivotro.transport;

public final class R {
    private R() {}

}
