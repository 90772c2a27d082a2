/*
 * Immutable result wrapper holding a status, optional data and a string resource id for a message;
 * success uses id 0.
 */
package app.viewmodel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Resource<T> {
    public enum Status { SUCCESS, ERROR, LOADING }

    @NonNull public final Status status;
    @Nullable public final T data;
    public final int messageId;

    public Resource(@NonNull Status status, @Nullable T data, int messageId) {
        this.status = status;
        this.data = data;
        this.messageId = messageId;
    }

    public static <T> Resource<T> success(@NonNull T data) {
        return new Resource<>(Status.SUCCESS, data, 0);
    }

    /**
     * Builds an ERROR resource whose data is null, whatever is passed for data.
     */
    public static <T> Resource<T> error(int messageId, @Nullable T data) {
        return new Resource<>(Status.ERROR, null, messageId);
    }
}
