package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a column of letters beside a list and scrolls the list to match touches on it. listView
 * must be a ListView and indexView a ViewGroup.
 */
public class SideIndex {

    /** linear layout that will contain the Textview, that represent the side index */
    View indexView = null;
    /** the listView, on which we want to apply the side index feature */
    View listView = null;
    /** the instance of the Adapter that is used by the ListView, to get data out of it */
    Adapter adapter = null;
    /** the instance of the Context from the ListView */
    Context context = null;
    /** the height of the side index - in pixel */
    private int sideIndexHeight;
    /** the current position of the side index */
    private static float sideIndexX;
    /**
     * Static, so every SideIndex instance shares one touch position.
     */
    private static float sideIndexY;
    private int indexListSize;
    private ArrayList<Object[]> indexList = null;

    public SideIndex(Context context, View listView, View indexView) {
        super();

        this.context = context;
        this.listView = listView;
        this.indexView = indexView;
    }

    /**
     * initializes and draws the contents of the IndexView
     */

    public void draw(List<String> data)
    {
        //initialize the field "sideIndexHeight"
        this.sideIndexHeight = indexView.getHeight();

        //remove all child Views
        ((ViewGroup)indexView).removeAllViews();

        //convert arraylist to the String Array
        String[] strArr = data.toArray(new String[data.size()]);
        // data should be sorted, so each letter's rows are contiguous.
        this.indexList = createIndex(strArr);

        //to improve the performance, I limit the height of the SideIndex to a max number of TextViews

        this.indexListSize = this.indexList.size();
        // Allows 20 px per letter, using integer division. A 300 px column fits 15 letters. An
        // index view not laid out yet has height 0, which is then raised to 1.
        int indexMaxSize = (int)Math.floor(this.indexView.getHeight() / 20);
        int tmpIndexListSize = this.indexListSize;
        if(indexMaxSize < 1)
        {
            //set the size to 1, because 0 is dangerous, if the there are no items in the list
            indexMaxSize = 1;
        }
        //as long as the indexList is too big to fit into the indexMaxSize, we remove every 2nd item
        while (tmpIndexListSize > indexMaxSize)
        {
            // Halve until the letters fit. 26 letters with room for 10 go to 13, then 6.
            tmpIndexListSize = tmpIndexListSize / 2;
        }

        double delta;
        // Integer division gives the step between letters drawn. 26 / 6 = 4 draws entries 1, 5, 9
        // … 25, which is seven letters. With no letters, the loop below does not run.
        if( indexListSize == 0 ) delta = 0;
        else delta = indexListSize / tmpIndexListSize;

        for (double i = 1; i <= indexListSize; i = i + delta)
        {
            String tmpLetter =  indexList.get((int)i-1)[0].toString();

            TextView tmpTV = new TextView(context);
            tmpTV.setText(tmpLetter);
            tmpTV.setGravity(Gravity.CENTER);
            tmpTV.setTextSize(20);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
            tmpTV.setLayoutParams(params);
            ((ViewGroup)indexView).addView(tmpTV);
        }

        indexView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sideIndexX = event.getX();
                sideIndexY = event.getY();
                displayListItem();
                return false;
            }
        });
    }




    /**
     * Creates an Array of Objects for the given String Array
     *
     * @param strArr
     * @return an ArrayList with indexes of the letters
     */

    private ArrayList<Object[]> createIndex(String[] strArr)
    {
        // Each entry is [letter, first row, last row]. ["Adelaide", "Albury", "Brisbane"] gives
        // ["A", 0, 1] and ["B", 2, 2]. Letters are compared with case, and an empty string throws.
        ArrayList<Object[]> tmpIndexList = new ArrayList<Object[]>();
        Object[] tmpIndexItem = null;

        int tmpPos = 0;
        String tmpLetter = "";
        String currentLetter = null;

        for (int j=0; j < strArr.length; j++)
        {
            // The first name always differs from the "" seed, which emits a placeholder entry that
            // is removed at the end.
            currentLetter = strArr[j].substring(0, 1);

            if(!currentLetter.equals(tmpLetter))
            {
                tmpIndexItem = new Object[3];
                tmpIndexItem[0] = tmpLetter;
                tmpIndexItem[1] = tmpPos-1;
                tmpIndexItem[2] = j-1;

                tmpLetter = currentLetter;
                tmpPos = j +1;

                tmpIndexList.add(tmpIndexItem);
            }
        }

        //Add the last Letter
        tmpIndexItem = new Object[3];
        tmpIndexItem[0] = tmpLetter;
        tmpIndexItem[1] = tmpPos-1;
        tmpIndexItem[2] = strArr.length -1;
        tmpIndexList.add(tmpIndexItem);

        // Drops the placeholder. An empty input array therefore yields an empty list.
        if (tmpIndexList != null && tmpIndexList.size() > 0) tmpIndexList.remove(0);

        return tmpIndexList;
    }


    /**
     * Scrolls the list to the item under the current side index position.
     */
    public void displayListItem()
    {

        //get the height in pixel of one item inside the sideIndexList
        double pixelPerIndexItem = (double)this.sideIndexHeight / this.indexListSize;
        //calculate the current position depending on sideIndexX & sideIndexY
        //...and find the position for the selected item in the indexList
        int itemPosition = (int)(sideIndexY / pixelPerIndexItem);
        // Slots are sized by the full letter count, not by the letters drawn. Touches outside the
        // slots are ignored.
        if (itemPosition < 0 || itemPosition >= indexList.size())
        {
            return;
        }
        //Get the top pixel of the selected index item
        int listViewOffset = (int) (itemPosition * pixelPerIndexItem);

        Object[] indexItem = indexList.get(itemPosition);
        int indexMin = Integer.parseInt(indexItem[1].toString());
        int indexMax = Integer.parseInt(indexItem[2].toString());
        int indexDif = indexMax - indexMin;

        // A floor of 1 avoids dividing by zero for letters with one or two rows.
        if (indexDif <= 1) indexDif = 1;

        double pixPerSubitem = pixelPerIndexItem/indexDif;

        // Example with a 260 px column and 26 letters, so each slot is 10 px. y = 35 picks slot 3
        // at offset 30. If that letter spans rows 10–14, dif is 4 and each row gets 2.5 px, so the
        // selected row is 10 + 5 / 2.5 = 12.
        int subitemPosition = (int)(indexMin + (((sideIndexY-listViewOffset)/ pixPerSubitem)));

        ((ListView)listView).setSelection(subitemPosition);
    }


    /**
     * Gesture listener that moves the side index position while scrolling.
     */

    public class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
        {
            // Scroll distances are the previous point minus the current one, so subtracting
            // follows the finger.
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;

            // The list only moves while the tracked point stays non-negative.
            if (sideIndexX >=0 && sideIndexY >= 0)
            {
                displayListItem();
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}
