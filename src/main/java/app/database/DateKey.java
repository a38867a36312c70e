/*
 * Value key built from an item, a date and two flags; equality and hash use all four fields, so
 * two keys match only when every field matches. The item and date must not be null, because both
 * methods call them directly.
 */
package app.database;

import cluster.ClusterItem;

import java.util.Date;

class DateKey {
    final ClusterItem item;
    final Date date;
    final boolean zoned;
    final boolean located;

    DateKey(ClusterItem item, Date date, boolean zoned, boolean located) {
        this.item=item;
        this.date=date;
        this.zoned=zoned;
        this.located=located;
    }

    @Override
    public boolean equals(Object o) {
        if(this==o) return true;
        if(o==null||getClass()!=o.getClass()) return false;
        DateKey dateKey=(DateKey)o;
        if(zoned!=dateKey.zoned) return false;
        if(located!=dateKey.located) return false;
        if(!item.equals(dateKey.item)) return false;
        return date.equals(dateKey.date);
    }

    @Override
    public int hashCode() {
        int result=item.hashCode();
        result=31*result+date.hashCode();
        result=31*result+(zoned?1:0);
        result=31*result+(located?1:0);
        return result;
    }
}
