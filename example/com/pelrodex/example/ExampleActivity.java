// The example host app: an activity with a banner and the editorial popup, as an app places them.
package com.pelrodex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.pelrodex.A4GEditorial;
import com.pelrodex.PelroDex;

public class ExampleActivity extends Activity
{
   PelroDex banner;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      LinearLayout layout = new LinearLayout(this);
      layout.setOrientation(LinearLayout.VERTICAL);
      // Children gather at the bottom of the vertical layout, so the banner sits at the foot of
      // the screen.
      layout.setGravity(Gravity.BOTTOM);
      // the constructor that layout inflation uses
      banner = new PelroDex(this, null);
      layout.addView(banner);
      setContentView(layout);
      banner.loadZoneId("7");

      A4GEditorial editorial = new A4GEditorial(this);
      editorial.setZoneid("12");
      editorial.setVue(layout);
      // The popups appear only once the view given to setVue is attached to a window, which
      // happens after onCreate returns.
      editorial.showA4GEdito(this);
   }
}
