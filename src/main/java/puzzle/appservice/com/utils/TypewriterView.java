/*
 * A queue of steps drives everything. enqueue adds a step and starts it only when nothing is
 * running. Each step must end by calling next, either directly or after a delay. next then runs
 * the following step, or clears running when the queue is empty. Typing appends one character
 * every 50 ms, so "Hi" shows H at once and i after 50 ms, and the next step starts 100 ms in. All
 * calls belong on the main thread, where the handler also posts.
 */
package puzzle.appservice.com.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * A TextView that types text out character by character. Steps are queued by the chainable calls
 * and run one after the other on the main thread.
 */
public class TypewriterView extends AppCompatTextView {
    private static final long CHARACTER_DELAY = 50;
    private static final long DEFAULT_PAUSE = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Queue<Runnable> steps = new ArrayDeque<>();
    /**
     * True from the start of a step until next finds the queue empty; steps added meanwhile just
     * wait their turn.
     */
    private boolean running = false;

    public TypewriterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypewriterView pause(long millis) {
        return enqueue(() -> handler.postDelayed(this::next, millis));
    }

    public TypewriterView pause() {
        return pause(DEFAULT_PAUSE);
    }

    public TypewriterView type(CharSequence text) {
        return enqueue(() -> typeFrom(text, 0));
    }

    public TypewriterView run(Runnable runnable) {
        return enqueue(() -> {
            runnable.run();
            next();
        });
    }

    private void typeFrom(CharSequence text, int index) {
        // An empty text moves on to the next step at once.
        if (index == text.length()) {
            next();
            return;
        }
        // Appends to whatever text is already shown; nothing here clears it.
        append(text.subSequence(index, index + 1));
        handler.postDelayed(() -> typeFrom(text, index + 1), CHARACTER_DELAY);
    }

    private TypewriterView enqueue(Runnable step) {
        steps.add(step);
        if (!running)
            next();
        return this;
    }

    private void next() {
        Runnable step = steps.poll();
        // Cleared when the queue runs dry, so the next enqueue restarts the chain.
        running = step != null;
        if (running)
            step.run();
    }
}
