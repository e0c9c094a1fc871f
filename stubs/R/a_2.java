package R;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;

// Stand-in for the Flutter process-text plugin: sends text to ACTION_PROCESS_TEXT activities and
// keeps each pending result by request code until the activity result arrives.
public final class a_2 {
    public final Activity activity;
    public final HashMap<Integer, N.l_2> d = new HashMap<>();
    private int nextRequestCode = 1;

    public a_2(app.bridge.DeviceChannelHandler binding) {
        this.activity = binding.activity;
        ((HashSet) binding.mainHandler).add(this);
    }

    public void processText(String text, boolean readOnly, N.l_2 result) {
        int code = nextRequestCode++;
        d.put(code, result);
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT)
                .putExtra(Intent.EXTRA_PROCESS_TEXT, text)
                .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, readOnly);
        activity.startActivityForResult(intent, code);
    }
}
