package zalridex.example;

import android.app.Activity;

import zalridex.router.annotation.Route;

@Route(path = "/detail")
public class DetailActivity extends Activity {
}
