/*
 * Mutable holder for a title string, an integer count and a float sum. It has a getter and setter
 * for each field, does no validation, and its toString prints all three.
 */
package today.hotsale.app.entities;

public class Bottom
{
    private String title;   //Текст над кнопкой, например '3 товара на 100 руб'
    private int qauntity;   //Количество товара
    private float total;    //Сумма всех товаров в корзине

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public int getQauntity()
    {
        return qauntity;
    }

    public void setQauntity( int qauntity )
    {
        this.qauntity = qauntity;
    }

    public float getTotal()
    {
        return total;
    }

    public void setTotal( float total )
    {
        this.total = total;
    }

    @Override
    public String toString()
    {
        // With title "A", qauntity 3 and total 100, this returns Bottom{title='A', qauntity=3,
        // total=100.0}.
        return "Bottom{"+
                "title='"+title+'\''+
                ", qauntity="+qauntity+
                ", total="+total+
                '}';
    }
}
