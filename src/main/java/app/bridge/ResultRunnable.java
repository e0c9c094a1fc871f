/*
 * Runs on the main thread after DeviceTaskRunnable posts it. It calls result.d with the payload,
 * or calls result.a with an ApiException's code and message and null details.
 */
package app.bridge;

// kind 0 delivers a success value, any other kind an ApiException as an error.
public final class ResultRunnable implements Runnable {
    public final int kind;
    public final N.l_2 result;
    public final Object payload;

    public ResultRunnable(N.l_2 result, Object payload, int kind) {
        this.kind = kind;
        this.result = result;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                result.d(this.payload);
                return;
            default: {
                // The payload must be an ApiException for any kind other than 0, or this cast
                // throws.
                ApiException error = (ApiException) this.payload;
                String code = error.code;
                String message = error.getMessage();
                result.a(code, message, null);
                return;
            }
        }
    }
}
