/*
 * Describes one base package to scan for components, plus glob patterns on short class names to
 * include or exclude. classNameFilter turns one such pattern into a Spring TypeFilter. Two filters
 * are equal only when package and both pattern sets match.
 */
package bxm.instance.support;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.ClassUtils;

/**
 * 어플리케이션에서 배포할 컴포넌트의 기본 패키지와, 클래스 이름(glob 패턴)으로 넣고 뺄 클래스
 */
public class BasePackageFilter {

	private final String basePackage;
	/**
	 * LinkedHashSet keeps patterns in the order added and drops duplicates, which toString and
	 * equals both reflect.
	 */
	private final Set<String> includeClassNamePatterns = new LinkedHashSet<String>();
	private final Set<String> excludeClassNamePatterns = new LinkedHashSet<String>();

	public BasePackageFilter(String basePackage) {
		this.basePackage = basePackage;
	}

	public String getBasePackage() {
		return basePackage;
	}

	public void addIncludeClassNamePattern(String pattern) {
		includeClassNamePatterns.add(pattern);
	}

	public void addExcludeClassNamePattern(String pattern) {
		excludeClassNamePatterns.add(pattern);
	}

	/**
	 * Returns the live set, so callers that add to it change this filter.
	 */
	public Set<String> getIncludeClassNamePatterns() {
		return includeClassNamePatterns;
	}

	public Set<String> getExcludeClassNamePatterns() {
		return excludeClassNamePatterns;
	}

	/**
	 * 클래스의 짧은 이름이 glob 패턴에 맞는지 보는 필터
	 */
	public static TypeFilter classNameFilter(String pattern) {
		// Quoting makes the whole pattern literal, then each * or ? closes the quote, inserts .*
		// or ., and reopens it; "*Service" becomes \Q\E.*\QService\E and matches "OrderService"
		// but not "ServiceImpl".
		final Pattern regex = Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
		return new TypeFilter() {
			@Override
			public boolean match(MetadataReader reader, MetadataReaderFactory factory) {
				// Only the short name is tested, so the package never takes part and a nested
				// class is seen as "Outer.Inner".
				return regex.matcher(ClassUtils.getShortName(reader.getClassMetadata().getClassName())).matches();
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BasePackageFilter)) {
			return false;
		}
		BasePackageFilter other = (BasePackageFilter) obj;
		return basePackage.equals(other.basePackage) && includeClassNamePatterns.equals(other.includeClassNamePatterns)
				&& excludeClassNamePatterns.equals(other.excludeClassNamePatterns);
	}

	@Override
	public int hashCode() {
		// Hashing the package alone stays consistent with equals, because equal filters always
		// share the same package.
		return basePackage.hashCode();
	}

	@Override
	public String toString() {
		return basePackage + " include" + includeClassNamePatterns + " exclude" + excludeClassNamePatterns;
	}
}
