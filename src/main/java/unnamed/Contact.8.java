package unnamed;
import java.util.Stack;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrollable list panel; its entries are themselves instances of this class.
public class Contact implements ItemListener, ListItemHost, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable
{
    public static final int[] LIGHT_PALETTE;

    private static final char[] textTableA;
    private static final char[] textTableB;
    private Image icon;
    public String[] groupNames;
    public int contentWidth;
    public int blockIndex;
    private static boolean alertsEnabled;
    public int maxWidth;
    private int headerHeight;
    public int itemHeight;
    private static int stateCode;
    /** Entry shows a submenu arrow */
    public boolean conferenceEnabled;
    protected int top;
    protected ItemList container;
    public Image avatar;
    public int count2;
    public int count;
    /**
     * Row index stored by handlePress. handleTap only notifies the listener when the tap lands on
     * this same row.
     */
    private short countdown;
    public int recordId;
    public int rowIndex;
    protected Contact owner;
    protected int lastY;
    protected int alignment;
    public int textAnchor;
    public int lineHeight;
    public boolean active2;
    public int kind;
    protected Font font;
    private Font font2;
    /**
     * Scroll offset added to top when painting. 0 is unscrolled and negative values move content
     * up. The text-mode key handler never lets it rise above 0.
     */
    public int retryCount;
    public String version;
    public int itemTop;
    protected Contact[] groups;
    public static boolean autoConnect;
    protected ItemListener listener;
    public int pageIndex;
    public boolean deferred;
    /**
     * Bottom y of the last text line as measured by the latest paint. The key handler treats -1 as
     * unknown and will not scroll down.
     */
    public int digestWordD;
    private static ItemList activeScreen;
    private PointerState dispatcher;
    public int actionCode;
    public boolean audioSupported;
    private static Contact instance;
    public boolean autoLogin;
    public boolean askBeforeQuit;
    private static Contact defaultInstance;
    private AppContext controller;
    private static StyleSet settings;
    
    /**
     * Returns the nearest selectable entry (kind 1 and deferred) before current, wrapping to the
     * end, or -1 when none is selectable. A negative current counts as 0, and current 0 starts at
     * the last entry: with 5 entries it searches from index 4 down.
     */
    public int findPrevSelectable(int current)
    {
        if (current < 0)
        {
            current = 0;
        }
        else if (current <= 0)
        {
            current = groups.length - 1;
        }
        else
        {
            current--;
        }
        int result = current;
        int resultPlayers = -1;
        if (groups != null)
        {
            if (result > groups.length || result < 0)
            {
                result = groups.length - 1;
            }
            for (int i = result; i >= 0; i--)
            {
                if ((groups[i].kind == 1) && (groups[i].deferred))
                {
                    resultPlayers = i;
                    break;
                }
            }
            
            // nothing selectable above the start, so wrap around to the end of the list
            if (result != groups.length - 1 && resultPlayers == -1)
            {
                // Only indexes above result are left; the lower ones were checked by the first
                // loop.
                for (int j = groups.length - 1; j > result; j--)
                {
                    if (groups[j].kind == 1 && (groups[j].deferred))
                    {
                        resultPlayers = j;
                        break;
                    }
                }
            }
        }
        result = resultPlayers;
        return result;
    }
    
    /**
     * Forward mirror of findPrevSelectable. A current at or past the last index wraps to 0, so
     * with 5 entries current 4 searches from 0. Returns -1 when no entry is selectable.
     */
    public int findNextSelectable(int current)
    {
        if (current < 0)
        {
            current = 0;
        }
        else if (current < groups.length - 1)
        {
            current++;
        }
        else
        {
            current = 0;
        }
        int resultf = current;
        int result = -1;
        if (groups != null)
        {
            for (int i = resultf; i < groups.length; i++)
            {
                if ((groups[i].kind == 1) && (groups[i].deferred))
                {
                    result = i;
                    break;
                }
            }
            // nothing selectable below the start, so wrap around to the beginning of the list
            if (resultf != 0 && result == -1)
            {
                for (int j = 0; j < resultf; j++)
                {
                    if ((groups[j].kind == 1) && (groups[j].deferred))
                    {
                        result = j;
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Used by key navigation to choose between jumping to the next selectable entry and plain page
     * scrolling.
     */
    public boolean hasMultipleSelectable()
    {
        int selectables = 0;
        
        // iterate through the user entries
        for (int i = 0; i < groups.length; i++)
        {
            if ((groups[i].kind == 1) && (groups[i].deferred))
        	{
        		selectables++;
        		
        		// only need 2 entries to know we have multiple "selectables"
        		if (selectables > 1) break;
        	}
        }

        if (selectables > 1)
        {
            return true;
        }
        return false;
    }
    
    /** Returns true if it handled the click, returns false otherwise */
    public boolean handleTap(int x, int y)
    {
        // Only list mode (itemHeight 1) takes taps, and the bounds are exclusive, so a tap on the
        // frame line is ignored.
        if (itemHeight != 1 || x <= recordId || x >= recordId + blockIndex || y <= rowIndex || y >= rowIndex + contentWidth)
        {
            return false;
        }
        
        // let's see what area of the list we clicked on
        for (int i = 0; i < groups.length; i++)
        {
	        // Any hit on a row consumes the tap, even when no listener is notified.
	        if (containsRow(groups[i], y))
	        {
	            if ((countdown == i) && (groups[i].deferred))
	            {
	                listener.onMenuChanged(groups[i]);
	            }
	        	
	            return true;
	        }
        }
        
        return false;
    }
    
    /**
     * Steps the selection one entry per call while the pointer moves past the selected entry's
     * bottom (rowIndex) or top (itemTop). These bounds come from the last paint.
     */
    public boolean handleDrag(int x, int y)
    {
        boolean handled = false;

        // nothing is selected
        if (pageIndex == -1) return false;
                
        if (itemHeight == 1)	
        {
	        Contact contact = groups[pageIndex];
	        
			// Once content has overflowed (deferred), the vertical hit area grows by 20 px above
			// and below. Dragging past the edge then keeps stepping and scrolling.
			if (deferred && x > recordId && x < recordId + blockIndex && y > rowIndex - 20 && y < rowIndex + contentWidth + 20)
			{
				// move down
				if (y > lastY && y > contact.rowIndex)
				{
					// Reuses the key handler, so drags follow the same scrolling and wrapping
					// rules as keys. Key 0 avoids the 8/2 exclusions.
					handleKeyAction(0, 6);
					owner.repaintScreen();
				}
				else if (y < lastY && y < contact.itemTop)
				{
					handleKeyAction(0, 1);
					owner.repaintScreen();
				}
			}
			else if (x > recordId && x < recordId + blockIndex && y > rowIndex && y < rowIndex + contentWidth)
			{
				// move down
				if (pageIndex != groups.length - 1 && y > lastY && y > contact.rowIndex)
				{
					// Without overflow, dragging stops at the first and last entries instead of
					// wrapping.
					handleKeyAction(0, 6);
					owner.repaintScreen();
				}
				else if (pageIndex != 0 && y < lastY && y < contact.itemTop)
				{
					handleKeyAction(0, 1);
					owner.repaintScreen();
				}
			}
	        
	        handled = true;
        }
        
        // Updated on every call, so the next drag measures movement from here.
        lastY = y;
        return handled;
    }
    
    /** Returns true if it handled the click, returns false otherwise */
    public boolean handlePress(int x, int y)
    {
    	// Stored before the bounds check, so a following drag measures from the press point even
    	// when the press was outside the panel.
    	lastY = y;
    	
        if (itemHeight == 1 && x > recordId && x < recordId + blockIndex && y > rowIndex && y < rowIndex + contentWidth)
        {
            // let's see what area of the list we clicked on
            int selectedIndex = -1;
            for (int i = 0; i < groups.length; i++)
            {
                if (containsRow(groups[i], y))
                {
                	// Remembered for handleTap, which only fires when the release lands on this
                	// row.
                	this.countdown = (short)i;
                    selectedIndex = i;
                    break;
                }
            }
            
            // we didn't make a selection
            if (selectedIndex == -1)
            	return false;

            PointerState ownerDispatcher = owner.dispatcher;
            boolean slicedStack = false;
            
            // let's see if this is the active list
            if (activeScreen.getCurrent() != this)
            {
                // we need to check to see if this list is in the current stack or it's been replaced by a new list
                Stack navStackMain = activeScreen.getStack();
                // Searches from the top of the stack down, so only the topmost occurrence of this
                // panel counts.
                if (navStackMain != null)
                {
                    int size = navStackMain.size();
                    int foundAt = -1;
                    int pos = size - 1;
                    while (true)
                    {
                        if (pos < 0)
                        {
                            break;
                        }
                        else if ((Contact)navStackMain.elementAt(pos) == this)
                        {
                            foundAt = pos;
                            // Marks the main stack as handled, so the alternate stack is left
                            // untouched.
                            slicedStack = true;
                            break;
                        }
                        pos--;
                    }
                    if (foundAt > -1)
                    {
                        // Pops everything pushed above this panel. Example: size 5 with this panel
                        // at 2 pops 2 entries and leaves 3, with this panel on top.
                        int x2 = size - 1;
                        while (x2 > foundAt)
                        {
                            x2--;
                            navStackMain.pop();
                        }
                    }
                }
            }
            else
            {
            	// if it's a re-selection of the current list in the stack, just clear the possible accidental "top stack" data
            	activeScreen.clearTop();
            }

            // if the main stack wasn't sliced, slice the alternate stack down to this list
            if (!slicedStack)
            {
                // Same trimming as the main stack, applied only when this panel was not found
                // there.
                Stack navStackTop = activeScreen.getStackAlt();
                if (navStackTop != null)
                {
                    int size = navStackTop.size();
                    int foundAt = -1;
                    int pos = size - 1;
                    while (true)
                    {
                        if (pos < 0)
                        {
                            break;
                        }
                        else if ((Contact)navStackTop.elementAt(pos) == this)
                        {
                            foundAt = pos;
                            break;
                        }
                        pos--;
                    }
                    if (foundAt > -1)
                    {
                        int x2 = size - 1;
                        while (x2 > foundAt)
                        {
                            x2--;
                            navStackTop.pop();
                        }
                    }
                }
            }
            if (groups != null)
            {
                // Entries that are not deferred can be pressed but never become the selection. The
                // press still counts as handled.
                if (groups[selectedIndex].deferred)
                { // let's reset the last selection
                    // The old entry's flag is cleared before pageIndex changes, so at most one
                    // entry has audioSupported set; paint highlights that entry.
                    groups[this.pageIndex].audioSupported = false;
                    this.pageIndex = selectedIndex;
                    
					// set this selection
					groups[this.pageIndex].audioSupported = true;
                }

                return true;
            }
        }
        return false;
    }
    
    /** Handle the key press are return true if it was a key we care about. */
    public boolean handleKeyAction(int key, int action)
    {
    	if (itemHeight == 1)
		{
			// keys 8 and 2 are not treated as down/up here
			if ((action == 6 && key != 56) || (action == 1 && key != 50))
			{
				boolean reDraw = false;
				
				int previousIndex = pageIndex;
				int lastIndex = groups.length - 1;
				if (action == 6)
				{
					reDraw = true;
					
					// active2 guards the move. It is cleared while the move runs and set again at
					// the end, so a call arriving while it is false moves nothing but still asks
					// for a redraw.
					if (active2)
					{
						
						active2 = false;
						// Visibility uses positions from the last paint, that is, the scroll
						// before this key.
						if (groups[0].isInViewport(rowIndex, contentWidth, top) && groups[lastIndex].isInViewport(rowIndex, contentWidth, top))
						{ // the first and last item in the list is visible
                            // just move down to the next entry (we don't have to scroll down because all the entries are visible)
							this.pageIndex = findNextSelectable(this.pageIndex);
						}
						// at least 1 entry is being hid
                        else if (hasMultipleSelectable())
                    	{
                            // more than one selectable entry
                        	
                            // we need to check to see if it's scrolled down to make it's entry visible

                            int previousScroll = this.retryCount;
                            this.pageIndex = findNextSelectable(this.pageIndex);
                            // first entry from the current one downwards that is not fully visible
                            int hiddenIndex = this.count;
                            if (hiddenIndex == groups.length - 1)
                            {
                            	hiddenIndex = -1;
                            }
                            else
                            {
                                int from = hiddenIndex;
                                hiddenIndex = -1;
                                for (int j = from; j < groups.length; j++)
                                {
                                    if (groups[j].kind == 1 && !groups[j].isInViewport(rowIndex, contentWidth, top))
                                    {
                                        hiddenIndex = j;
                                        break;
                                    }
                                }
                            }
                            this.count = hiddenIndex;
                            // Moving down wrapped to an earlier entry while content is still
                            // hidden below. The selection stays and the view scrolls instead, so
                            // the end of the list is shown before wrapping.
                            if (this.pageIndex < previousIndex && this.count != -1)
                            {
                                this.pageIndex = previousIndex;
                                // Aligns the hidden entry's bottom with the panel bottom. Example:
                                // entry bottom 210 and rowIndex + contentWidth 200 give -(211 -
                                // 199) = -12, moving content up 12 px.
                                this.retryCount += (-(groups[this.count].rowIndex + 1 - (rowIndex + contentWidth - 1)));
                                adjustScroll(previousScroll, this.retryCount);
                            }
                            else if (this.pageIndex <= previousIndex && this.count == -1)
                            {
                                // Wrapped with nothing hidden below, so the view scrolls back to
                                // the top along with the selection.
                                this.count = 0;
                                this.retryCount = 0;
                            }
                            else if (!groups[this.pageIndex].isInViewport(rowIndex, contentWidth, top))
                            {
                                if (this.count != 0 && this.count > this.pageIndex)
                                {
                                    this.count = this.pageIndex;
                                    this.retryCount += (-(groups[this.pageIndex].rowIndex + 1 - (rowIndex + contentWidth - 1)));
                                    adjustScroll(previousScroll, this.retryCount);
                                }
                                else if (this.count <= this.pageIndex)
                                {
                                	int scrollDelta;
                                    if (this.count != 0)
                                    {
                                        scrollDelta = -(groups[this.count].rowIndex + 1 - (rowIndex + contentWidth - 1));
                                        this.retryCount += scrollDelta;
                                        adjustScroll(previousScroll, this.retryCount);
                                    }
                                    else
                                    {
                                    	scrollDelta = -this.retryCount;
                                        this.retryCount = 0;
                                    }
                                    // If the scroll cannot bring the new selection into view, the
                                    // old entry stays selected.
                                    if (!canScrollTo(this.pageIndex, scrollDelta))
                                    {
                                        this.pageIndex = previousIndex;
                                    }
                                }
                            }
                            else
                            {
                                this.count = this.pageIndex;
                            }
                        } // basically just one selectable entry
                        else
                        {
                            int found = 0;
                            int previousScroll = this.retryCount;
                            // With at most one selectable entry the key only pages. count advances
                            // to the next entry not fully visible, or wraps to 0 and resets the
                            // scroll.
                            this.count++;
                            while (found == 0 && this.count <= lastIndex)
                            {
                                if (groups[this.count].isInViewport(rowIndex, contentWidth, top))
                                {
                                    this.count++;
                                }
                                else
                                {
                                    found = 1;
                                }
                            }
                            if (found == 0)
                            {
                                this.count = 0;
                            }
                            if (this.count != 0)
                            {
                                // Subtracts rowIndex - bottom. Example: entry bottom 210 with
                                // panel bottom 200 scrolls by -10.
                                this.retryCount -= groups[this.count].rowIndex + 1 - (rowIndex + contentWidth) - 1;
                            }
                            else
                            {
                                this.retryCount = 0;
                            }
                            adjustScroll(previousScroll, this.retryCount);
                        }
                    }
                }
				else if (action == 1)
				{
					reDraw = true;
					
					if (active2)
					{
						
						active2 = false;
						if (groups[0].isInViewport(rowIndex, contentWidth, top) && groups[lastIndex].isInViewport(rowIndex, contentWidth, top))
						{ // the first and last item in the list is visible
                            // just move up to the previous entry (we don't have to scroll up because all the entries are visible)
							this.pageIndex = findPrevSelectable(this.pageIndex);
						}
						// at least 1 entry is being hid
                        else if (hasMultipleSelectable())
                    	{
                            // more than one selectable entry
                        	
                            // we need to check to see if it's scrolled up to make it's entry visible

                            int previousScroll = this.retryCount;
                            // Upward mirror of the down branch. Here count is the nearest entry
                            // hidden above.
                            this.pageIndex = findPrevSelectable(this.pageIndex);
                            int scrollDelta = 0;
                            // first entry from the current one upwards that is not fully visible
                            int hiddenIndex = this.count;
                            if (hiddenIndex == 0)
                            {
                            	hiddenIndex = -1;
                            }
                            else
                            {
                                int from = hiddenIndex;
                                hiddenIndex = -1;
                                for (int j = from; j >= 0; j--)
                                {
                                    if (groups[j].kind == 1 && !groups[j].isInViewport(rowIndex, contentWidth, top))
                                    {
                                        hiddenIndex = j;
                                        break;
                                    }
                                }
                            }
                            this.count = hiddenIndex;
                            if (this.pageIndex > previousIndex && this.count != -1)
                            {
                                this.pageIndex = previousIndex;
                                // Puts the hidden entry's top 2 px below top, matching paint's top
                                // + 2 start. Example: top 60 and entry top 40 add 22.
                                this.retryCount+=(top - groups[this.count].itemTop + 2);
                                adjustScroll(previousScroll, this.retryCount);
                            }
                            else if (this.pageIndex >= previousIndex && this.count == -1)
                            {
                                // Wrapped downward with nothing hidden above, so count moves to
                                // the last index.
                                this.count = lastIndex;
                                adjustScroll(previousScroll);
                            }
                            else if (!groups[this.pageIndex].isInViewport(rowIndex, contentWidth, top))
                            {
                                if (this.count != lastIndex && this.count < this.pageIndex)
                                {
                                    this.count = this.pageIndex;
                                    this.retryCount+=(top - groups[this.count].itemTop + 2);
                                    adjustScroll(previousScroll, this.retryCount);
                                }
                                else if (this.count >= this.pageIndex)
                                {
                                    if (this.count != lastIndex)
                                    {
                                        if (this.count != 0)
                                        {
                                            scrollDelta = top - groups[this.count].itemTop + 2;
                                            this.retryCount += scrollDelta;
                                            adjustScroll(previousScroll, this.retryCount);
                                        }
                                        else
                                        {
                                        	scrollDelta = -this.retryCount;
                                            this.retryCount = 0;
                                        }
                                    }
                                    else
                                    {
                                        adjustScroll(previousScroll);
                                    }
                                    if (!canScrollTo(this.pageIndex, scrollDelta))
                                    {
                                        this.pageIndex = previousIndex;
                                    }
                                }
                            }
                            else
                            {
                                this.count = this.pageIndex;
                            }
                        } // basically just one selectable entry
                        else
                        {
                        	int previousScroll = this.retryCount;
                            int found = 0;
                            // count steps upward to the first entry not fully visible. If none is
                            // found it wraps to the last entry, whose bottom is then aligned with
                            // the panel bottom.
                            this.count--;
                            while (found == 0 && this.count >= 0)
                            {
                                if (groups[this.count].isInViewport(rowIndex, contentWidth, top))
                                {
                                    this.count--;
                                }
                                else
                                {
                                    found = 1;
                                }
                            }
                            if (found == 0)
                            {
                                this.count = lastIndex;
                            }
                            if (this.count == lastIndex)
                            {
                                this.retryCount -= groups[this.count].rowIndex + 1 - (rowIndex + contentWidth) - 1;
                            }
                            else
                            {
                                // Example: entry top 40 and top 60 give retryCount -= -22, so it
                                // grows by 22.
                                this.retryCount -= groups[this.count].itemTop - top - 2;
                            }
                            adjustScroll(previousScroll, this.retryCount);
                        }
                    }
                }
                // Flags change only when the index moved, so a blocked move leaves the highlight
                // as it was.
                if (this.pageIndex != previousIndex)
				{
					// a new entry was selected
					groups[this.pageIndex].audioSupported = true;
					groups[previousIndex].audioSupported = false;
				}

                active2 = true;
                
                return reDraw;
            }
			else if (action != 5)
			{
			    // Fires the selected kind-1 entry on action 8 (except key 53), on the select key,
			    // or on any key ItemList.isActionKey accepts.
			    if (((action == 8 && key != 53) || key == ItemList.selectKey || ItemList.isActionKey(key, action, true))
			            && listener != null && groups[this.pageIndex].kind == 1)
		        {
		            listener.onMenuChanged(groups[this.pageIndex]);
		            return true;
		        }
		        return false;
			}
			else
			{
		        // Action 5 fires only entries with a submenu arrow. When it fires, control falls
		        // through to return true.
		        if (listener != null && groups[this.pageIndex].kind == 1 && groups[this.pageIndex].conferenceEnabled)
		        {
		            listener.onMenuChanged(groups[this.pageIndex]);
		        }
		        else
		        {
		            return false;
		        }
			}
		}
		else
		{
			// Modes other than 1 (list) and 2 (text) handle no keys.
			if (itemHeight != 2)
			{
				return false;
			}

			// text-based list: scroll by one font line
			if (action == 6 && key != 56)
			{
			    // need to scroll down
			    if (digestWordD != -1 && digestWordD > rowIndex + contentWidth)
			    {
			        // Scrolls one font line but never past the last line. Example: font height 14
			        // with 5 px still hidden moves 5 px.
			        int decrease = font.getHeight();
			        if (decrease > digestWordD - (rowIndex + contentWidth))
			        {
			            decrease = digestWordD - (rowIndex + contentWidth);
			        }
			        this.retryCount+=(-decrease);
			        return true;
			    }
			}
			else if (action == 1 && key != 50 && this.retryCount < 0)
			{
			    // need to scroll up
			    int increase = font.getHeight();
			    // Clamped so retryCount never rises above 0. Example: retryCount -6 with font
			    // height 14 adds 6.
			    if (increase > -this.retryCount)
			    {
			        increase = -this.retryCount;
			    }
			    this.retryCount+=increase;
			    return true;
			}
		}
		
		// In text mode every other key is reported as handled, including up/down with nothing to
		// scroll.
		return true;
    }
    
    /**
     * Draws frame, content and header. In list mode it also stores each entry's itemTop and
     * rowIndex, which the pointer and key handlers read afterwards.
     */
    public void paint(Graphics g)
    {
        // borderLeft: content above the view, borderRight: content below the view
        int borderLeft = 0;
        int borderRight = 0;
        int frameRect = 0;
        
        g.setColor(0xFBF9FB);
        g.fillRect(recordId, rowIndex, blockIndex, contentWidth);
        // Clip starts one pixel below top and is 2 + headerHeight shorter than the panel, so
        // scrolled content stays inside the frame.
        g.setClip(recordId, top + 1, blockIndex + 2, contentWidth - 2 - headerHeight);
        
        switch (itemHeight)
        {
            case 2:
            {
                g.setFont(font);
                // actionCode shifts every line down on top of the scroll offset.
                int bordy2 = this.top + 2 + retryCount + actionCode;
                if (groupNames != null)
                {
                    g.setColor(0x000000);
                    
                    for (int line = 0; line < groupNames.length; line++)
                    {
                        g.drawString(groupNames[line], kind, bordy2, textAnchor);
                        if (line == groupNames.length - 1)
                        {
                            // Read by the text-mode key handler to know how far content extends.
                            digestWordD = bordy2 + font.getHeight();
                        }
                        if (line == 0 && retryCount < 0)
                        {
                            borderLeft = 1;
                        }
                        if (line == groupNames.length - 1 && digestWordD > rowIndex + contentWidth)
                        {
                            borderRight = 1;
                        }
                        bordy2 += lineHeight;
                    }
                }
                break;
            }
            case 1:
            {
                // Entries stack from top + 2 plus the scroll offset. Each entry's pageIndex is its
                // height in pixels here.
                int boffset = top + 2 + retryCount;
                for (int i = 0; i < groups.length; i++)
                {
                    Contact vectorhost = groups[i];
                    Font font = this.font;
                    int ad = maxWidth;
                    int k = recordId;
                    int a = blockIndex;
                    if (alignment == 1)
                    {
                    }
                    // Rewritten on every paint; hit tests and key scrolling use these values.
                    vectorhost.itemTop = boffset;
                    vectorhost.rowIndex = boffset + vectorhost.pageIndex;
                    switch (vectorhost.kind)
                    {
                        case 1:
                        {
                            int btw = a - 3;
                            if (vectorhost.audioSupported)
                            {
                                if (frameRect == 0)
                                {
                                    g.setColor(0x6699CC);
                                }
                                else
                                {
                                    g.setColor(0x336699);
                                }
                                g.fillRect(k + 2, boffset, btw, vectorhost.pageIndex);
                                g.setColor(0xFFFFFF);
                            }
                            else
                            {
                                g.setColor(0x000000);
                            }
                            g.setFont(font);
                            int y2 = boffset + 1;
                            if (vectorhost.autoLogin && ad == 1)
                            {
                                y2 += 2;
                            }
                            else if (vectorhost.active2)
                            {
                                y2--;
                            }
                            int textOffset = 0;
                            if (vectorhost.conferenceEnabled)
                            {
                                // submenu arrow at the right edge of the entry
                                int y3 = (vectorhost.itemHeight - vectorhost.lineHeight) / 2;
                                // Forced odd: itemHeight 20 with lineHeight 8 gives 6, moved to 7.
                                if (y3 % 2 == 0)
                                {
                                    y3++;
                                }
                                int arrowTop = boffset + y3;
                                int arrowBottom = arrowTop + vectorhost.lineHeight - 1;
                                int arrowMid = arrowTop + vectorhost.lineHeight / 2;
                                // The arrow points right, with its vertical edge at arrowLeft and
                                // tip at arrowRight. The entry's alignment reserves its width at
                                // the right edge.
                                int arrowLeft = k + a - vectorhost.alignment - 2;
                                int arrowRight = arrowLeft + vectorhost.alignment - 2;
                                if (!vectorhost.audioSupported)
                                {
                                    g.setColor(0x000000);
                                }
                                else
                                {
                                    g.setColor(0xFFFFFF);
                                }
                                RosterPanel.drawTriangle(g, arrowLeft, arrowTop, arrowLeft, arrowBottom, arrowRight, arrowMid);
                            }
                            if (vectorhost.icon != null)
                            {
                                int recalc = vectorhost.icon.getHeight();
                                int xpos = k + 6;
                                int ypos = boffset + (vectorhost.itemHeight - recalc) / 2;
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
                                g.drawImage(vectorhost.icon, xpos, ypos, 20);
                                // Text is shifted right by the icon's height plus 4.
                                textOffset = 4 + recalc;
                                if (font.getHeight() < recalc)
                                {
                                    // A taller icon moves the text down so it is centered on the
                                    // icon.
                                    y2 = ypos + (recalc - font.getHeight()) / 2;
                                }
                                if (vectorhost.avatar != null)
                                {
                                    g.drawImage(vectorhost.avatar, xpos + vectorhost.actionCode, ypos + vectorhost.recordId, 20);
                                }
                            }
                            else if (vectorhost.retryCount != -1)
                            {
                                // Without an icon, an entry's retryCount other than -1 serves as a
                                // text indent.
                                textOffset = 4 + vectorhost.retryCount;
                            }
                            if (vectorhost.deferred)
                            {
                                if (vectorhost.audioSupported)
                                {
                                    g.setColor(0xFFFFFF);
                                }
                                else
                                {
                                    g.setColor(0x000000);
                                }
                            }
                            else
                            {
                                // Entries that are not deferred are drawn grey and cannot be
                                // selected.
                                g.setColor(0xA8A8A8);
                            }
                            // A single line is centered in itemHeight. Each further line adds
                            // another itemHeight, while the rowIndex set above still uses
                            // pageIndex.
                            if (vectorhost.groupNames.length == 1)
                            {
                                g.drawString(vectorhost.groupNames[0], k + 6 + textOffset, boffset + (vectorhost.itemHeight - font.getHeight()) / 2, 20);
                                boffset += vectorhost.itemHeight;
                                break;
                            }
                            for (int line = 0; line < vectorhost.groupNames.length; line++)
                            {
                                g.drawString(vectorhost.groupNames[line], k + 6 + textOffset, y2, 20);
                                y2 += vectorhost.itemHeight;
                                boffset += vectorhost.itemHeight;
                            }
                            break;
                        }
                        case 2:
                            // separator line
                            g.setColor(0x999999);
                            // Drawn through the middle of the separator's pageIndex height, inset
                            // 6 px on each side.
                            g.drawLine(k + 6, boffset + vectorhost.pageIndex / 2, k + 6 + (a - 12), boffset + vectorhost.pageIndex / 2);
                            boffset += vectorhost.pageIndex;
                            break;
                        default:
                            break;
                    }
                }
                if (groups != null && groups.length > 0)
                {
                    // Indicators appear when the first entry starts above top or the last ends
                    // below the panel.
                    if (groups[0].itemTop < this.top)
                    {
                        borderLeft = 1;
                    }
                    if (groups[groups.length - 1].rowIndex > rowIndex + contentWidth)
                    {
                        borderRight = 1;
                    }
                }
                break;
            }
            default:
                break;
        }

        // Clip reset to the whole container, so header and frame are drawn outside the content
        // clip.
        g.setClip(0, 0, this.container.getWidth(), this.container.getHeight());
        if (this.version != null)
        {
            if (this.itemHeight != 1)
            {
                FontFactory.drawPanelBackground(g, this.recordId + 1, this.rowIndex, this.blockIndex - 1, this.headerHeight);
            }
            else
            {
                FontFactory.drawPanelBackgroundSelected(g, this.recordId + 1, this.rowIndex, this.blockIndex - 1, this.headerHeight);
            }
            g.setColor(0xFFFFFF);
            g.setFont(this.font2);
            // Anchor 65 is Graphics.HCENTER | Graphics.BASELINE (1 + 64). The title is centered,
            // with its baseline count2 below rowIndex, shortened to the panel width.
            g.drawString(RosterPanel.truncateText(this.font2, this.blockIndex, this.version), this.recordId + this.blockIndex / 2, this.rowIndex + this.count2, 65);
        }

        g.setColor(0x333333);
        g.drawRect(this.recordId, this.rowIndex, this.blockIndex, this.contentWidth);
        
        // drop shadow
        g.setColor(0x999999);
        // Shadow lies one pixel beyond the frame's right and bottom edges.
        g.drawLine(this.recordId + 2, this.rowIndex + this.contentWidth + 1, this.recordId + this.blockIndex + 1, this.rowIndex + this.contentWidth + 1);
        g.drawLine(this.recordId + this.blockIndex + 1, this.rowIndex + 1, this.recordId + this.blockIndex + 1, this.rowIndex + this.contentWidth + 1);
        g.setColor(0x000000);
        
        if (borderRight != 0 || borderLeft != 0)
        {
            // paint only ever sets deferred, never clears it. Once content has overflowed,
            // handleDrag keeps its wider hit area.
            this.deferred = true;
        }
        
        // scroll indicators
        g.setColor(0x336699);
        // Triangles are 16 px wide, centered 10 px from the left edge, apex outward: up at top +
        // 1, down at the bottom - 2.
        int xMid = this.recordId + 2 + 8;
        if (borderLeft != 0)
        {
            int qa = this.top + 1;
            int qb = qa + 8;
            RosterPanel.drawTriangle(g, xMid, qa, xMid - 8, qb, xMid + 8, qb);
        }
        if (borderRight != 0)
        {
            int qa = (this.rowIndex + this.contentWidth) - 2;
            int qb = qa - 8;
            RosterPanel.drawTriangle(g, xMid, qa, xMid - 8, qb, xMid + 8, qb);
        }
        g.setColor(0x000000);
    }
    
}
