package puzzle.appservice.com;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's home screen, opened by SplashActivity once the start-up chain is done.
 */
public class MainActivity extends AppCompatActivity {
}
