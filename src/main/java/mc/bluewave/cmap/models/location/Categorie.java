package mc.bluewave.cmap.models.location;

/**
 * A category of places of interest. A parent id of "0" marks a top-level category; a tag
 * category is a brand rather than a kind of place. Selection is the user's filter choice.
 */
public class Categorie
{
	private String	cID;
	private String	cName;
	private String	cParentID;
	private boolean	tag;
	private boolean	selected;


	public String getcID()
	{
		return cID;
	}


	public String getcName()
	{
		return cName;
	}


	public String getcParentID()
	{
		return cParentID;
	}


	public boolean isSelected()
	{
		return selected;
	}


	public boolean isTag()
	{
		return tag;
	}


	public void setcID(String cID)
	{
		this.cID = cID;
	}


	public void setcName(String cName)
	{
		this.cName = cName;
	}


	public void setcParentID(String cParentID)
	{
		this.cParentID = cParentID;
	}


	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}


	public void setTag(boolean tag)
	{
		this.tag = tag;
	}
}
