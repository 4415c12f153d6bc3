package app.endicon;

/*
* The end icon of a text field. ViewClickAction 15 hands a click on the icon to onIconClicked,
* which each delegate passes on to the ViewClickAction of its own action.
*/
public abstract class IconClickDelegate {

    public abstract void onIconClicked();
}
