/*
 * Lets a SQL object method take a WhereClause parameter that supplies both part of the SQL text
 * and its bindings; the annotation names a factory whose customizer runs for each call.
 */
package com.welvitro.virtserver.db.dao.whereclause;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;

import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizerFactory;
import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizingAnnotation;
import org.jdbi.v3.sqlobject.customizer.SqlStatementParameterCustomizer;

@SqlStatementCustomizingAnnotation(BindWhereClause.WhereClauseBinderFactory.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindWhereClause
{
	class WhereClauseBinderFactory implements SqlStatementCustomizerFactory
	{
		@Override
		public SqlStatementParameterCustomizer createForParameter( Annotation annotation, Class<?> sqlObjectType,
				Method method, Parameter parameter, int index, Type type )
		{
			// The argument must be a WhereClause, or the cast fails. Its prepared string becomes
			// the where template attribute, and each query-param key is bound by name, so the keys
			// must match the named placeholders in that string.
			return ( stmt, arg ) -> {
				WhereClause whereClause = ( WhereClause )arg;

				stmt.define( "where", whereClause.getPreparedString() );
				whereClause.getQueryParams().keySet().forEach(
						key -> stmt.bind( key, whereClause.getQueryParams().get( key ) ) );
			};
		}
	}
}
