//================================================================================
// Tree Item
//================================================================================
class TreeItem {
	/**
	 * Type codes and URL kinds share values; url1Type holds only WWW or LCL.
	 */
	static int	NODE=0,
				LEAF=1,
				FILE=2,
				WWW=0,
				LCL=1;
	
	int		level=0,
			type=LEAF;
	String	label="?",
			url1, target1,	// URL & target Frame One
			url2, target2,	// Two
			url3, target3;	// Three
	int		url1Type;
	boolean	visible=true, open=true;
	int		icon1, icon2,
			itemX,itemW, itemH, iconX;	// Position bounding box

	TreeItem()	{
		target3=url3=target2=url2=target1=url1="";
		iconX=itemX=0;
	}

	/**
	 * Shows or hides the item; only nodes also open or close with it, so leaves stay open.
	 */
	public void state(boolean b) {
		visible=b;
		if (type==NODE) open=b;
	}
}
