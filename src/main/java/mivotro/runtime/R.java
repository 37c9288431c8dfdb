package mivotro.runtime;

public final class R {
    private R() {}

}
