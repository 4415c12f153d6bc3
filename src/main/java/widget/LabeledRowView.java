/*
 * Inflates a row layout into itself and fills three text views from the first three values of a
 * StringTriple, adding a string resource after the third. setLabel can later replace one text by
 * index.
 */
package widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalreno.R;

/** View for a row that displays the three values of a {@link StringTriple}. */
public final class LabeledRowView extends LinearLayout {

  public final TextView firstLabel;
  public final TextView secondLabel;
  public final TextView thirdLabel;
  
  public LabeledRowView(Context context, StringTriple triple) {
    super(context);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With attachToRoot true, the inflated views become children of this layout, so the
    // findViewById calls below can find them.
    inflater.inflate(R.layout.row_labeled, this, true);
    firstLabel = findViewById(R.id.first_label);
    firstLabel.setText(triple.getValue(0));
    secondLabel = findViewById(R.id.second_label);
    secondLabel.setText(triple.getValue(1));
    thirdLabel = findViewById(R.id.third_label);
    // If the third value is null, string concatenation shows the word null followed by the suffix.
    thirdLabel.setText(triple.getValue(2) + 
            context.getString(R.string.row_suffix));
  }

  /**
   * The suffix is not added here, so setting index 2 replaces the text without it.
   */
  public final void setLabel(String value, int index) {
    if (index == 0) {
      firstLabel.setText(value);
    } else if (index == 1) {
      secondLabel.setText(value);
    } else if (index == 2) {
      thirdLabel.setText(value);
    } else {
      // Any index outside 0 to 2 throws.
      throw new IllegalArgumentException();
    }
  }


}
