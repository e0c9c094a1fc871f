/*
 * Builds a test payment notification from an amount and a variant and posts it on a notification
 * channel named "uji". The amount is written with '.' grouping, and the variant chooses one of two
 * sentence templates. An unknown variant, a non-positive amount or disabled notifications each end
 * as an ApiException. This class runs through runOffThread, so those errors reach the channel with
 * their code and message.
 */
package app.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class SendTestNotificationTask implements Function0 {
    public final DeviceChannelHandler handler;
    public final long amount;
    public final String variant;

    public SendTestNotificationTask(DeviceChannelHandler handler, long amount, String variant) {
        this.handler = handler;
        this.amount = amount;
        this.variant = variant;
    }

    @Override
    public final Object invoke() {
        try {
            Context context = this.handler.activity;
            // The digits are taken from the decimal string with any leading '-' removed. This
            // avoids negating the number, which would overflow for Long.MIN_VALUE.
            boolean negative = amount < 0L;
            String digits = String.valueOf(amount);
            if (negative) {
                digits = digits.substring(1);
            }
            // Group the digits in threes with '.' separators.
            StringBuilder builder = new StringBuilder();
            int length = digits.length();
            for (int i = 0; i < length; i++) {
                char ch = digits.charAt(i);
                // A dot goes before each position whose remaining length is a multiple of three.
                // For 1234567 (7 digits), i=1 leaves 6 digits and i=4 leaves 3, giving
                // "1.234.567".
                if (i > 0 && (digits.length() - i) % 3 == 0) {
                    builder.append('.');
                }
                builder.append(ch);
            }
            final String formatted = negative ? "-" + builder : builder.toString();
            String body;
            if (variant.equals("known")) {
                body = "Dana masuk Rp" + formatted + " dari UJI";
            } else if (variant.equals("new_format")) {
                body = "Kamu terima Rp" + formatted + " dari Pengirim Uji";
            } else {
                body = null;
            }

            // The variant is checked before the amount, so an unknown variant with an amount of 0
            // reports the variant error.
            if (body == null) {
                throw new ApiException(0, "invalid_request", "Jenis notifikasi uji tidak dikenal.");
            } else if (amount <= 0L) {
                throw new ApiException(0, "invalid_request", "Isi nominal lebih dari nol.");
            } else {
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                // A missing NotificationManager counts the same as notifications being turned off.
                if (manager == null || !manager.areNotificationsEnabled()) {
                    throw new ApiException(0, "notifications_disabled", "Izin notifikasi untuk notif-bayar belum aktif, jadi notifikasi uji tidak akan muncul.");
                } else {
                    // The channel is created on every send; Android keeps the existing channel
                    // when one with the same id is already present.
                    manager.createNotificationChannel(new NotificationChannel("uji", "Notifikasi uji", NotificationManager.IMPORTANCE_DEFAULT));
                    Notification notification = new Notification.Builder(context, "uji").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("notif-bayar uji").setContentText(body).setAutoCancel(true).build();
                    // Taking the current milliseconds modulo Integer.MAX_VALUE keeps the id a
                    // non-negative int. Separate test sends usually get different ids, so one
                    // notification does not replace another.
                    manager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), notification);
                    return null;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
