package com.zensaren.sali.ui.activites;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The functions screen. Its own content is not part of this code: it shows the title that the
 * manifest gives it.
 */
public class FunctionsActivity extends AppCompatActivity {
}
