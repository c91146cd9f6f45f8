package zalridex.example;

import android.app.Activity;

import zalridex.router.annotation.Route;

@Route(path = "/main", name = "Main", web = true)
public class MainActivity extends Activity {
}
