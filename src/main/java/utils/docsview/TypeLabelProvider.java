/*
 * Base class for column label providers, with a static lookup of a field type's icon through
 * ImageCache.getInstance().
 */
package utils.docsview;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.document.FieldType;

public abstract class TypeLabelProvider extends ColumnLabelProvider{

	public static Image imageFor(FieldType type){
		return ImageCache.getInstance().getImage(type);
	}
	
}
