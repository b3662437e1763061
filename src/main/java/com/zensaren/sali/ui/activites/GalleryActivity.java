package com.zensaren.sali.ui.activites;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The gallery screen. Its own content is not part of this code: it shows the title that the
 * manifest gives it.
 */
public class GalleryActivity extends AppCompatActivity {
}
