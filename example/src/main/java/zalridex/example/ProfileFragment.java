package zalridex.example;

import android.app.Fragment;

import zalridex.router.annotation.Route;

@Route(path = "/profile", name = "Profile", container = "zalridex.example.MainActivity")
public class ProfileFragment extends Fragment {
}
