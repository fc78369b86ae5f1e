package app.error;

// Плоский класс (отдельно, не вложен): лист дерева `Throwable`.
public final class AppException extends Exception {
    public AppException(String message) {
        super(message);
    }
}
