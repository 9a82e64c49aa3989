package today.hotsale.app.entities;

/**
 * Company header row of a favourite list: the company's title above its sales. Sibling of Bottom.
 */
public class Header
{
    private String title;   //Название компании

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }
}
