package app.hook;

public interface ArgsFormatter {
    String format(Object[] args);
}
